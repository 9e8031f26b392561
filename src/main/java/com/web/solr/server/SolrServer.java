/*
 * Wraps SolrJ clients for several Solr cores behind one lazily built singleton. A static block
 * loads solr.properties once, and getInstance then runs initSolr, which derives each core URL from
 * the configured base and tunes one HttpSolrServer per core. Search methods turn caller criteria
 * into Lucene query strings, some written directly and some produced by IKQueryParser from its own
 * "field:'value' && ..." expression syntax, then page and sort them. The video searches also run a
 * second, faceted request whose per-source counts are folded into an IQueryResponse. Write methods
 * add, optimize and commit, or delete and commit, before returning.
 */
package com.web.solr.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.lucene.search.Query;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrQuery.ORDER;
import org.apache.solr.client.solrj.SolrRequest.METHOD;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.FacetField.Count;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.wltea.analyzer.lucene.IKQueryParser;

public class SolrServer {

	/**
	 * Shared singleton; volatile, so a thread that sees a non-null reference in getInstance's
	 * unlocked first check also sees every field initSolr set before publication.
	 */
	private static volatile SolrServer instance = null;
	/**
	 * Client for the /video core; used by addDoc, the video searches and the delete methods other
	 * than deleteByQueryPeople.
	 */
	private HttpSolrServer server;
	/**
	 * Client for the /actor core on the solr.server host; star reads it and deleteByQueryPeople
	 * deletes through it.
	 */
	private HttpSolrServer server_star;
	/**
	 * Client for the /actor core on the solr.server.create host, which may differ from
	 * solr.server; addPeopleDoc writes through it.
	 */
	private HttpSolrServer server_create;
	/**
	 * Client for the /live core, read by the two live search methods.
	 */
	private HttpSolrServer server_live;
	private HttpSolrServer server_public;
	private HttpSolrServer server_public_ex;
	private HttpSolrServer server_all_video;
	/**
	 * Core URLs derived in initSolr from the solr.server base and read only there to build the
	 * clients.
	 */
	private String url;
	private String url_star;
	private String url_live;
	private String url_public;
	private String url_public_ex;
	private String url_all_video;
	/**
	 * Assigned before the resource is opened, so if loading fails it stays an empty Properties and
	 * every getProperty call returns null.
	 */
	private static Properties prop = null;
	static {
		// Both the stream and the reader are closed in finally; errors while closing are ignored.
		InputStream is = null;
		InputStreamReader reader = null;
		try {
			prop = new Properties();
			is = SolrServer.class.getResourceAsStream("solr.properties");
			// Read as UTF-8 so non-ASCII values load as written; Properties.load on a raw stream
			// would assume ISO-8859-1.
			reader = new InputStreamReader(is, "UTF-8");
			prop.load(reader);
		} catch (Exception e) {

			// The exception is printed and swallowed, so class initialization still succeeds and
			// the failure only shows later as null settings.
			System.out.println("请检查配置文件是否存在");
			e.printStackTrace();

		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Private so that instances come only from getInstance.
	 */
	private SolrServer() {

	}

	/**
	 * Backslash-escapes Lucene query syntax characters and whitespace, so a caller value stays one
	 * term inside a bare term or quoted phrase; null passes through, and concatenating it yields
	 * the text "null".
	 */
	private static String escapeTerm(String value) {
		return value == null ? null : ClientUtils.escapeQueryChars(value);
	}

	/**
	 * A value for a quoted IK phrase: IK's expressions have no escape for the quote that ends a
	 * phrase, and IK's analyzer splits words at a quote anyway.
	 */
	private static String ikPhrase(String value) {
		// For example "rock'n roll" becomes "rock n roll", so the quote cannot end the IK phrase
		// early.
		return value == null ? null : value.replace('\'', ' ');
	}

	/**
	 * Double-checked locking: the second check inside the lock stops two threads that both saw
	 * null from building two instances, and instance is assigned only after initSolr, so no caller
	 * gets a half-configured object.
	 */
	public static SolrServer getInstance() {
		if (instance == null) {
			synchronized (SolrServer.class) {
				if (instance == null) {
					SolrServer solrServer = new SolrServer();
					solrServer.initSolr();
					instance = solrServer;
				}
			}
		}
		return instance;
	}

	/**
	 * Any exception is printed and swallowed, leaving null every client field that would have been
	 * assigned after the failing step.
	 */
	private void initSolr() {
		try {
			// All clients except server_create share this base; a base B gives B/actor, B/video,
			// B/live, B/public, B/publicEx and B/allvideo.
			String baseUrl = prop.getProperty("solr.server");
			url_star = baseUrl + "/actor";
			url = baseUrl + "/video";
			url_live = baseUrl + "/live";
			url_public = baseUrl + "/public";
			url_public_ex = baseUrl + "/publicEx";
			url_all_video = baseUrl + "/allvideo";
			server = new HttpSolrServer(url);
			server.setAllowCompression(true);

			server_star = new HttpSolrServer(url_star);
			server_star.setAllowCompression(true);

			// Every client is configured the same way: XML response parsing, 30-second connect and
			// read timeouts, no redirects, up to three retries and 1000 connections per host.
			server.setParser(new XMLResponseParser());
			server_star.setParser(new XMLResponseParser());
			server.setConnectionTimeout(30000);
			server_star.setConnectionTimeout(30000);
			server.setFollowRedirects(false);
			server_star.setFollowRedirects(false);
			server.setDefaultMaxConnectionsPerHost(1000);
			server_star.setDefaultMaxConnectionsPerHost(1000);
			server.setMaxRetries(3);
			server_star.setMaxRetries(3);
			// The video and actor clients allow 1000 connections in total; the live, public,
			// publicEx, allvideo and create clients allow 10.
			server.setMaxTotalConnections(1000);
			server_star.setMaxTotalConnections(1000);
			server.setSoTimeout(30000);
			server_star.setSoTimeout(30000);

			server_live = new HttpSolrServer(url_live);
			server_live.setAllowCompression(true);

			server_live.setParser(new XMLResponseParser());
			server_live.setConnectionTimeout(30000);
			server_live.setFollowRedirects(false);
			server_live.setDefaultMaxConnectionsPerHost(1000);
			server_live.setMaxRetries(3);
			server_live.setMaxTotalConnections(10);
			server_live.setSoTimeout(30000);
			
			
			server_public_ex = new HttpSolrServer(url_public_ex);
			server_public_ex.setAllowCompression(true);
			server_public_ex.setParser(new XMLResponseParser());
			server_public_ex.setConnectionTimeout(30000);
			server_public_ex.setFollowRedirects(false);
			server_public_ex.setDefaultMaxConnectionsPerHost(1000);
			server_public_ex.setMaxRetries(3);
			server_public_ex.setMaxTotalConnections(10);
			server_public_ex.setSoTimeout(30000);
			
			server_public = new HttpSolrServer(url_public);
			server_public.setAllowCompression(true);
			server_public.setParser(new XMLResponseParser());
			server_public.setConnectionTimeout(30000);
			server_public.setFollowRedirects(false);
			server_public.setDefaultMaxConnectionsPerHost(1000);
			server_public.setMaxRetries(3);
			server_public.setMaxTotalConnections(10);
			server_public.setSoTimeout(30000);
			
			server_all_video = new HttpSolrServer(url_all_video);
			server_all_video.setAllowCompression(true);
			server_all_video.setParser(new XMLResponseParser());
			server_all_video.setConnectionTimeout(30000);
			server_all_video.setFollowRedirects(false);
			server_all_video.setDefaultMaxConnectionsPerHost(1000);
			server_all_video.setMaxRetries(3);
			server_all_video.setMaxTotalConnections(10);
			server_all_video.setSoTimeout(30000);
			
			
			// A separate property, so people documents can be written to a different host from the
			// one star reads.
			String url_create = prop.getProperty("solr.server.create");

			url_create = url_create + "/actor";
			server_create = new HttpSolrServer(url_create);
			server_create.setAllowCompression(true);

			server_create.setParser(new XMLResponseParser());
			server_create.setConnectionTimeout(30000);
			server_create.setFollowRedirects(false);
			server_create.setDefaultMaxConnectionsPerHost(1000);
			server_create.setMaxRetries(3);
			server_create.setMaxTotalConnections(10);
			server_create.setSoTimeout(30000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the batch to the video core, optimizes and commits; the caller's collection is cleared
	 * only after all three succeed, and on failure the exception is printed and the documents
	 * remain in it.
	 */
	public void addDoc(Collection<SolrInputDocument> docs) {
		try {

			server.add(docs);
			server.optimize();
			server.commit();
			docs.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same add, optimize, commit and clear sequence as addDoc, but against the create host's actor
	 * core.
	 */
	public void addPeopleDoc(Collection<SolrInputDocument> docs) {
		try {
			server_create.add(docs);
			server_create.optimize();
			server_create.commit();
			docs.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param fields
	 *            查询条件所对应solr的域值
	 * @param keys
	 *            查询条件的值
	 * @param start
	 *            第几页
	 * @param count
	 *            每页显示的数量
	 * @param sortFields
	 *            排序字段数组
	 * @param flags
	 *            排序顺序（true为正序，false为反序）
	 * @param highLight
	 *            title是否高亮
	 * @param kw
	 *            全部查询条件值
	 * @param source
	 *            全部查询时的source值
	 * @param aid
	 *            全部查询aid和source则只查aid的
	 * @throws Exception
	 */
	public IQueryResponse query(String[] fields, String[] keys, int start,
			int count, String[] sortFields, Boolean[] flags, Boolean highLight,
			String kw, String source, String aid, String t9_index)
			throws Exception {
		// Builds one query string from three mutually exclusive inputs in priority order:
		// field/key pairs, then aid, then kw. The same string drives a paged, sorted main request
		// and a faceted request whose source counts fill the totals.
		SolrQuery query = null;
		SolrQuery faceQuery = null;
		IQueryResponse iQueryResponse = new IQueryResponse();
		QueryResponse response = null;
		QueryResponse faceResponse = null;

		int film_total = 0;
		int tv_total = 0;
		int arts_total = 0;
		int anime_total = 0;
		int doc_total = 0; // 纪录片
		int other_total = 0;
		// kw is lowercased and its colons removed before it reaches the query text and the
		// letters-only sort test below.
		if (kw != null) {
			kw = kw.toLowerCase();
			kw = kw.replace(":", "");
		}
		try {
			query = new SolrQuery();
			faceQuery = new SolrQuery();
			String queryStr = "";
			// Stays true for field, aid and empty-criteria searches; only the kw branch clears it,
			// which adds relevance sorting.
			boolean isChannel = true;
			// A static IK setting, so it applies to every parse in the process, not just this
			// call.
			IKQueryParser.setMaxWordLength(true);
			// keys needs at least fields.length entries; each key is inserted as written, without
			// escaping, so its text is read as Lucene syntax.
			if (fields != null && fields.length > 0) {
				for (int i = 0; i < fields.length; i++) {
					if (keys[i] != null && keys[i].length() > 0
							&& !"全部".equals(keys[i])) {
						// Example: fields {"area","year"} with keys {"美国","全部"} gives "+(area:美国)
						// "; "全部", null and empty keys add no clause.
						queryStr += "+(" + fields[i] + ":" + keys[i] + ") ";
					}
				}

				// A length over 1 means at least one clause was built; the source requirement is
				// added unless source is exactly "All".
				if (queryStr.length() > 1) {

					if (!"All".equals(source)) {
						queryStr += " +(source:\"" + escapeTerm(source) + "\")";
					}

				} else {
					// No usable key: the query is only the source clause, or empty when source is
					// "All".
					queryStr = "";
					if (!"All".equals(source)) {
						queryStr += "+(source:\"" + escapeTerm(source) + "\")";
					}
				}

			} else if (aid != null && aid.length() > 0) {

				// Used only when no fields are given; requires an exact id phrase match.
				queryStr = "+(id:\"" + escapeTerm(aid) + "\")";

				if (!"All".equals(source)) {
					queryStr += " +(source:\"" + escapeTerm(source) + "\")";
				}

			} else if (kw != null && kw.length() > 0) {
				isChannel = false;
				String kwTerm = escapeTerm(kw);
				// Example: kw "zj", t9_index "0", source "F" gives "+(title_t9pinyin:zj*^100)
				// +(source:\"F\")"; "2" searches title_t9bihua instead. Any other non-empty
				// t9_index leaves the string empty, and the length check then skips the source
				// clause.
				if (t9_index != null && t9_index.length() > 0) {
					// 说明已经有t9索引数据

					if ("0".equals(t9_index) || "1".equals(t9_index)) {
						// 数字加拼音首字母
						queryStr = "+(title_t9pinyin:" + kwTerm + "*^100)";

					} else if ("2".equals(t9_index)) {
						// 数字加汉字笔画
						queryStr = "+(title_t9bihua:" + kwTerm + "*^100)";
					}

					if (queryStr.length() > 1) {

						if (!"All".equals(source)) {
							queryStr += " +(source:\"" + escapeTerm(source) + "\")";
						}

					}

				} else {
					// t9没有索引时使用IK分词器

					Query r = IKQueryParser.parse("title:'" + ikPhrase(kw) + "'"
							+ "|| mutiTitle:'" + ikPhrase(kw) + "'");
					// The IK-parsed title/mutiTitle clause sits with a zwfl prefix match and exact
					// phrases on actor, director and type inside one required group, with no
					// operators between them.
					queryStr = "+(" + r.toString() + " zwfl:" + kwTerm + "* actor:\"" + kwTerm
							+ "\" director:\"" + kwTerm + "\" type:\"" + kwTerm + "\")";

					if (!"All".equals(source)) {
						queryStr += " +(source:\"" + escapeTerm(source) + "\")";
					}
				}
			}
			// Empty when none of the three inputs applies.
			query.setQuery(queryStr);

			// The facet request reuses the same string as its q and as a facet.query, and counts
			// hits per source value across all matches, not just the current page.
			faceQuery.setQuery(queryStr);
			faceQuery.addFacetQuery(queryStr);
			faceQuery.setFacet(true);
			faceQuery.addFacetField("source");
			// start is a zero-based page index: start 2 with count 20 returns rows 40 to 59.
			query.setStart(start * count);
			query.setRows(count);
			// addSort appends, so sorts added earlier take priority; the title_i, score, caller
			// and default sorts below act as successive tie-breakers.
			if (t9_index != null && ("0".equals(t9_index) || "1".equals(t9_index) || "2".equals(t9_index))) {
				query.addSort("title_i", ORDER.asc);
			}
			// matches needs the whole string to be letters: "abc" and "" match, "abc1" does not; a
			// T9 search with a letters-only kw adds title_i twice.
			if (kw != null && kw.matches("^[a-zA-Z]*")) {
				query.addSort("title_i", ORDER.asc);
			}
			if (!isChannel) {
				query.addSort("score", ORDER.desc);
			}
			if (sortFields != null && sortFields.length > 0) {
				for (int i = 0; i < sortFields.length; i++) {
					// flags runs parallel to sortFields and needs at least as many entries; true
					// means ascending, and a null element throws NullPointerException when
					// unboxed.
					if (flags[i]) {
						query.addSort(sortFields[i], ORDER.asc);
					} else {
						query.addSort(sortFields[i], ORDER.desc);
					}
				}
			} else {
				// Default order when the caller gives no sort fields.
				query.addSort("publishTime", ORDER.desc); // 上映时间
				query.addSort("playCount", ORDER.desc);
				query.addSort("updateTime", ORDER.desc); // 更新时间
				query.addSort("scores", ORDER.desc);
			}
			// highLight is unboxed, so null throws NullPointerException; matched title and
			// mutiTitle text is wrapped in red font tags.
			if (highLight) {
				query.setHighlight(true);
				query.addHighlightField("title");
				query.addHighlightField("mutiTitle");
				query.setHighlightSimplePre("<font color=\"red\">");
				query.setHighlightSimplePost("</font>");
			}
			// Both requests go to the video core: the paged query first, then the faceted one.
			response = server.query(query);
			faceResponse = server.query(faceQuery);
			List<FacetField> factFields = faceResponse.getFacetFields();
			// Source values F, T, A, C and D, in either case, set the matching totals; every other
			// value overwrites other_total, so it ends holding the last such value's count, not a
			// sum. Counts are cast to int.
			for (FacetField factField : factFields) {
				List<Count> counts = factField.getValues();
				for (Count cnt : counts) {
					int totals = (int) cnt.getCount();
					if ("F".equals(cnt.getName()) || "f".equals(cnt.getName())) {
						film_total = totals;
					} else if ("T".equals(cnt.getName())
							|| "t".equals(cnt.getName())) {
						tv_total = totals;
					} else if ("A".equals(cnt.getName())
							|| "a".equals(cnt.getName())) {
						arts_total = totals;
					} else if ("C".equals(cnt.getName())
							|| "c".equals(cnt.getName())) {
						anime_total = totals;
					} else if ("D".equals(cnt.getName())
							|| "d".equals(cnt.getName())) {
						doc_total = totals;
					} else {
						other_total = totals;
					}
				}
			}

			iQueryResponse.setResponse(response);
			iQueryResponse.setAnime_total(anime_total);
			iQueryResponse.setFilm_total(film_total);
			iQueryResponse.setTv_total(tv_total);
			iQueryResponse.setOther_total(other_total);
			iQueryResponse.setArts_total(arts_total);
			iQueryResponse.setDoc_total(doc_total);
		} catch (Exception e) {
			// Exceptions reach the caller unchanged; the try adds no handling here or in the
			// methods that repeat this pattern.
			throw e;
		}
		return iQueryResponse;
	}

	/**
	 * @param start
	 *            第几页
	 * @param count
	 *            每页显示的数量
	 * @param fields
	 *            查询条件所对应solr的域值
	 * @param keys
	 *            查询条件的值
	 * @throws Exception
	 */
	public IQueryResponse star(int start, int count, String[] fields,
			String[] keys) throws Exception {

		SolrQuery query = null;
		IQueryResponse iQueryResponse = new IQueryResponse();
		QueryResponse response = null;
		try {
			query = new SolrQuery();
			// The clauses are joined with AND inside "+(...)".
			String queryStr = "";
			IKQueryParser.setMaxWordLength(true);
			if (fields != null && fields.length > 0) {
				queryStr = "+(";
				for (int i = 0; i < fields.length; i++) {
					if (keys[i] != null && keys[i].length() > 0
							&& !"全部".equals(keys[i])) {
						queryStr = queryStr + fields[i] + ":" + keys[i]
								+ " AND ";
					}
				}
				// Example: fields {"area","sex"} with keys {"内地","全部"} builds "+(area:内地 AND ",
				// which trims to "+(area:内地 " and closes as "+(area:内地 )".
				if (queryStr.endsWith("AND ")) {
					queryStr = queryStr.substring(0, queryStr
							.lastIndexOf("AND "));
				}
				queryStr = queryStr + ")";
				// A length of 3 is "+()", meaning no clause was added, and becomes match-all.
				if (queryStr.length() == 3) {
					queryStr = "+(*:*)";
				}
			} else {
				queryStr = "+(*:*)";
			}
			query.setQuery(queryStr);
			// Zero-based page index, as in query.
			query.setStart(start * count);
			query.setRows(count);
			query.addSort("Ranking_l", ORDER.asc); // 热门
			response = server_star.query(query);
			iQueryResponse.setResponse(response);
			// The total comes from numFound, cast to int.
			iQueryResponse.setTotal((int) response.getResults().getNumFound());
		} catch (Exception e) {
			throw e;
		}
		return iQueryResponse;
	}

	/**
	 * @param start
	 *            第几页
	 * @param count
	 *            每页显示的数量
	 * @param source
	 *            全部查询时的source值
	 * @param kw
	 *            全部查询条件值
	 * @throws Exception
	 */
	public IQueryResponse people(int start, int count, String source, String kw)
			throws Exception {
		// Searches the video core, not the actor core, matching kw against the director and actor
		// fields.
		SolrQuery query = null;
		SolrQuery faceQuery = null;
		IQueryResponse iQueryResponse = new IQueryResponse();
		QueryResponse response = null;
		QueryResponse faceResponse = null;

		int film_total = 0;
		int tv_total = 0;
		int arts_total = 0;
		int anime_total = 0;
		int doc_total = 0; // 纪录片
		int other_total = 0;
		try {
			query = new SolrQuery();
			faceQuery = new SolrQuery();
			String queryStr = "";
			String faceQueryStr = "";
			// The IK expression is parsed to Lucene text; a source other than "All" becomes a
			// second required group.
			if (kw != null && kw.length() > 0) {
				queryStr = "director:'" + ikPhrase(kw) + "' || actor:'" + ikPhrase(kw) + "'";

				Query r = IKQueryParser.parse(queryStr);
				queryStr = r.toString();

				if (!"All".equals(source)) {
					queryStr = "+(" + queryStr + ")+(source:\"" + escapeTerm(source)
							+ "\")";
				}
				query.setQuery(queryStr);
				faceQueryStr = queryStr;
				faceQuery.setQuery(faceQueryStr);
			} else {
				// With no kw, any document with a director or actor value matches, and the source
				// filter is not applied.
				query.setQuery("+(director:* actor:*)");
				faceQuery.setQuery("+(director:* actor:*)");
			}
			// Unlike query, no facet.query is added; only the source field is faceted.
			faceQuery.setFacet(true);
			faceQuery.addFacetField("source");
			query.setStart(start * count);
			query.setRows(count);
			query.addSort("publishTime", ORDER.desc); // 上映时间
			query.addSort("playCount", ORDER.desc);
			query.addSort("updateTime", ORDER.desc); // 更新时间
			query.addSort("scores", ORDER.desc);
			response = server.query(query);
			faceResponse = server.query(faceQuery);
			// Same source-to-total mapping as in query.
			List<FacetField> factFields = faceResponse.getFacetFields();
			for (FacetField factField : factFields) {
				List<Count> counts = factField.getValues();
				for (Count cnt : counts) {
					int totals = (int) cnt.getCount();
					if ("F".equals(cnt.getName()) || "f".equals(cnt.getName())) {
						film_total = totals;
					} else if ("T".equals(cnt.getName())
							|| "t".equals(cnt.getName())) {
						tv_total = totals;
					} else if ("A".equals(cnt.getName())
							|| "a".equals(cnt.getName())) {
						arts_total = totals;
					} else if ("C".equals(cnt.getName())
							|| "c".equals(cnt.getName())) {
						anime_total = totals;
					} else if ("D".equals(cnt.getName())
							|| "d".equals(cnt.getName())) {
						doc_total = totals;
					} else {
						other_total = totals;
					}
				}
			}

			iQueryResponse.setResponse(response);
			iQueryResponse.setAnime_total(anime_total);
			iQueryResponse.setFilm_total(film_total);
			iQueryResponse.setTv_total(tv_total);
			iQueryResponse.setOther_total(other_total);
			iQueryResponse.setArts_total(arts_total);
			iQueryResponse.setDoc_total(doc_total);
		} catch (Exception e) {
			throw e;
		}
		return iQueryResponse;
	}

	/*
	 * 频道查询
	 */
	public IQueryResponse channel(String[] fields, String[] keys, int start,
			int count, String[] sortFields, Boolean[] flags,
			Boolean highLight, String source, String webSite) throws Exception {

		SolrQuery query = null;
		SolrQuery faceQuery = null;
		IQueryResponse iQueryResponse = new IQueryResponse();
		QueryResponse response = null;
		QueryResponse faceResponse = null;

		int film_total = 0;
		int tv_total = 0;
		int arts_total = 0;
		int anime_total = 0;
		int doc_total = 0; // 纪录片
		int other_total = 0;
		try {
			// Returns null without querying unless fields and keys have equal lengths and
			// sortFields and flags have equal lengths.
			if (fields != null && keys != null && fields.length == keys.length) {
				if (sortFields != null && flags != null
						&& sortFields.length == flags.length) {
					query = new SolrQuery();
					faceQuery = new SolrQuery();
					// Starts with "(", so a length over 1 means at least one key clause was
					// appended.
					String queryStr = "(";
					String faceQueryStr = "";
					for (int i = 0; i < fields.length; i++) {
						if (keys[i] != null && keys[i].length() > 0
								&& !"全部".equals(keys[i])) {
							queryStr = queryStr + fields[i] + ":'" + keys[i]
									+ "'" + " && ";
						}
					}
					IKQueryParser.setMaxWordLength(true);
					if (queryStr.length() > 1) {
						// Example: fields {"area","year"}, keys {"美国","2012"}, source "F" and
						// webSite "All" give "(area:'美国' && year:'2012') && source='F'".
						queryStr = queryStr.substring(0, queryStr
								.lastIndexOf(" && "));
						queryStr = queryStr + ")";
						if (!"All".equals(source)) {
							queryStr = queryStr + " && source='" + escapeTerm(source) + "'";
						}
						if (!"All".equals(webSite)) {
							queryStr = queryStr + " && playList:'" + ikPhrase(webSite)
									+ "'";
						}
						// The facet string is the IK translation of the same expression parsed
						// again below for the main query.
						Query faceR = IKQueryParser.parse(queryStr);
						faceQueryStr = faceR.toString();

					} else {
						// No key filter: the expression holds only the source and playList
						// conditions, or nothing when both are "All".
						queryStr = "";

						if (!"All".equals(source)) {
							queryStr = " source='" + escapeTerm(source) + "'";
						}
						if (!"All".equals(webSite)) {
							// " && " is inserted only when a source condition is already present.
							queryStr = queryStr + (queryStr.length() > 0 ? " && " : "")
									+ "playList:'" + ikPhrase(webSite) + "'";
						}
						Query faceR = IKQueryParser.parse(queryStr);
						faceQueryStr = faceR == null ? "*:*" : faceR.toString();
					}

					// queryStr is an IK expression in both branches; a null parse result becomes
					// match-all, as for the facet string.
					Query r = IKQueryParser.parse(queryStr);
					queryStr = r == null ? "*:*" : r.toString();
					query.setQuery(queryStr);
					faceQuery.setQuery(faceQueryStr);
					faceQuery.addFacetQuery(faceQueryStr);
					faceQuery.setFacet(true);
					faceQuery.addFacetField("source");
					// Zero-based page index; sorts follow the caller's arrays in order, each flag
					// choosing ascending when true.
					query.setStart(start * count);
					query.setRows(count);
					for (int i = 0; i < sortFields.length; i++) {
						if (flags[i]) {
							query.addSort(sortFields[i], ORDER.asc);
						} else {
							query.addSort(sortFields[i], ORDER.desc);
						}
					}
					if (highLight) {
						query.setHighlight(true);
						query.addHighlightField("title");
						query.addHighlightField("mutiTitle");
						query.setHighlightSimplePre("<font color=\"red\">");
						query.setHighlightSimplePost("</font>");
					}
					response = server.query(query);
					faceResponse = server.query(faceQuery);
					// Same source-to-total mapping as in query.
					List<FacetField> factFields = faceResponse.getFacetFields();
					for (FacetField factField : factFields) {
						List<Count> counts = factField.getValues();
						for (Count cnt : counts) {
							int totals = (int) cnt.getCount();
							if ("F".equals(cnt.getName())
									|| "f".equals(cnt.getName())) {
								film_total = totals;
							} else if ("T".equals(cnt.getName())
									|| "t".equals(cnt.getName())) {
								tv_total = totals;
							} else if ("A".equals(cnt.getName())
									|| "a".equals(cnt.getName())) {
								arts_total = totals;
							} else if ("C".equals(cnt.getName())
									|| "c".equals(cnt.getName())) {
								anime_total = totals;
							} else if ("D".equals(cnt.getName())
									|| "d".equals(cnt.getName())) {
								doc_total = totals;
							} else {
								other_total = totals;
							}
						}
					}

					iQueryResponse.setResponse(response);
					iQueryResponse.setAnime_total(anime_total);
					iQueryResponse.setFilm_total(film_total);
					iQueryResponse.setTv_total(tv_total);
					iQueryResponse.setOther_total(other_total);
					iQueryResponse.setArts_total(arts_total);
					iQueryResponse.setDoc_total(doc_total);
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			throw e;
		}
		return iQueryResponse;

	}

	public IQueryResponse childTech(String[] fields, String[] keys, int start,
			int count, String[] sortFields, Boolean[] flags,
			Boolean highLight, String source) throws Exception {

		SolrQuery query = null;
		SolrQuery faceQuery = null;
		IQueryResponse iQueryResponse = new IQueryResponse();
		QueryResponse response = null;
		QueryResponse faceResponse = null;

		int film_total = 0;
		int tv_total = 0;
		int arts_total = 0;
		int anime_total = 0;
		int doc_total = 0; // 纪录片
		int other_total = 0;
		try {
			// Returns null under the same length checks as channel.
			if (fields != null && keys != null && fields.length == keys.length) {
				if (sortFields != null && flags != null
						&& sortFields.length == flags.length) {
					query = new SolrQuery();
					faceQuery = new SolrQuery();

					IKQueryParser.setMaxWordLength(true);
					// Every search is limited to four ageSeg values and to sources F, T or C; the
					// outer group stays open with a trailing " && " for the key clauses to extend.
					String queryStr = "((ageSeg:'学龄前' || ageSeg:'小学' || ageSeg:'初中 '|| ageSeg:'初中以上') && (source:'F' || source:'T' || source:'C') && ";
					String faceQueryStr = "((ageSeg:'学龄前' || ageSeg:'小学' || ageSeg:'初中 '|| ageSeg:'初中以上') && (source:'F' || source:'T' || source:'C') && ";

					if (fields.length > 0) {
						for (int i = 0; i < fields.length; i++) {
							if (keys[i] != null && keys[i].length() > 0
									&& !"全部".equals(keys[i])) {
								// A type key matches either type or additionTag; for example keys
								// {"动画"} appends "(type:'动画' || additionTag:'动画') && ".
								if ("type".equals(fields[i])) {
									queryStr = queryStr + "(" + fields[i]
											+ ":'" + keys[i]
											+ "' || additionTag:'" + keys[i]
											+ "')" + " && ";
								} else {
									queryStr = queryStr + fields[i] + ":'"
											+ keys[i] + "'" + " && ";
								}

							}
						}
						if (queryStr.length() > 1) {
							// Removes the last " && " and closes the outer group; with no usable
							// key this removes the prefix's own trailing " && ".
							queryStr = queryStr.substring(0, queryStr
									.lastIndexOf(" && "));
							queryStr = queryStr + ")";
							if (!"All".equals(source)) {
								queryStr = queryStr + " && source='" + escapeTerm(source)
										+ "'";
							}
							Query faceR = IKQueryParser.parse(queryStr);
							faceQueryStr = faceR.toString();

						} else {
							queryStr = "";
							if (!"All".equals(source)) {
								queryStr = " source='" + escapeTerm(source) + "'";
							}
						}
						Query faceR = IKQueryParser.parse(queryStr);

						faceQueryStr = faceR.toString();

					}

					// The main query is the IK parse of the same expression as the facet query.
					Query r = IKQueryParser.parse(queryStr);
					queryStr = r.toString();
					query.setQuery(queryStr);
					faceQuery.setQuery(faceQueryStr);
					faceQuery.addFacetQuery(faceQueryStr);
					faceQuery.setFacet(true);
					faceQuery.addFacetField("source");
					// Zero-based page index; sorting and highlighting behave as in channel.
					query.setStart(start * count);
					query.setRows(count);
					for (int i = 0; i < sortFields.length; i++) {
						if (flags[i]) {
							query.addSort(sortFields[i], ORDER.asc);
						} else {
							query.addSort(sortFields[i], ORDER.desc);
						}
					}
					if (highLight) {
						query.setHighlight(true);
						query.addHighlightField("title");
						query.addHighlightField("mutiTitle");
						query.setHighlightSimplePre("<font color=\"red\">");
						query.setHighlightSimplePost("</font>");
					}
					response = server.query(query);
					faceResponse = server.query(faceQuery);
					// Same source-to-total mapping as in query.
					List<FacetField> factFields = faceResponse.getFacetFields();
					for (FacetField factField : factFields) {
						List<Count> counts = factField.getValues();
						for (Count cnt : counts) {
							int totals = (int) cnt.getCount();
							if ("F".equals(cnt.getName())
									|| "f".equals(cnt.getName())) {
								film_total = totals;
							} else if ("T".equals(cnt.getName())
									|| "t".equals(cnt.getName())) {
								tv_total = totals;
							} else if ("A".equals(cnt.getName())
									|| "a".equals(cnt.getName())) {
								arts_total = totals;
							} else if ("C".equals(cnt.getName())
									|| "c".equals(cnt.getName())) {
								anime_total = totals;
							} else if ("D".equals(cnt.getName())
									|| "d".equals(cnt.getName())) {
								doc_total = totals;
							} else {
								other_total = totals;
							}
						}
					}

					iQueryResponse.setResponse(response);
					iQueryResponse.setAnime_total(anime_total);
					iQueryResponse.setFilm_total(film_total);
					iQueryResponse.setTv_total(tv_total);
					iQueryResponse.setOther_total(other_total);
					iQueryResponse.setArts_total(arts_total);
					iQueryResponse.setDoc_total(doc_total);
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			throw e;
		}
		return iQueryResponse;

	}

	/**
	 * 提供给外部构造查询条件
	 * 
	 * @param query
	 */
	public QueryResponse query(SolrQuery query) {
		// Runs a caller-built query on the video core; failures are printed and null is returned
		// instead of an exception.
		try {
			return server.query(query);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public IQueryResponse query(String[] ids, String[] types) throws Exception {
		// ids and types are parallel arrays; "M" and "E" entries are rewritten to "F" and "A" in
		// the caller's types array.
		SolrQuery query = new SolrQuery();
		IQueryResponse iQueryResponse = new IQueryResponse();
		QueryResponse response = null;
		try {
			String queryStr = "";
			for (int i = 0; i < ids.length; i++) {
				if ("M".equals(types[i])) {
					types[i] = "F";
				} else if ("E".equals(types[i])) {
					types[i] = "A";
				}

				// Example: ids {"7","9"} with types {"M","T"} builds "(id='7' && source='F') ||
				// (id='9' && source='T')" before the IK parse.
				queryStr += "(id='" + escapeTerm(ids[i]) + "' && source='" + escapeTerm(types[i])
						+ "') || ";
			}
			if (queryStr.length() > 0) {
				// Removes the final " || ".
				queryStr = queryStr.substring(0, queryStr.lastIndexOf(" || "));
			}

			Query r = IKQueryParser.parse(queryStr);
			queryStr = r.toString();

			query.setQuery(queryStr);
			// At most 500 documents come back; POST sends the long ORed list in the request body
			// instead of the URL.
			query.setRows(500);
			response = server.query(query, METHOD.POST);
			iQueryResponse.setResponse(response);

		} catch (Exception e) {
			throw e;
		}
		return iQueryResponse;
	}

	public IQueryResponse query(String[] ids, String type) throws Exception {
		SolrQuery query = new SolrQuery();
		IQueryResponse iQueryResponse = new IQueryResponse();
		QueryResponse response = null;
		try {
			// One source applies to every id; the M-to-F and E-to-A rewrite affects only the local
			// parameter.
			if ("M".equals(type)) {
				type = "F";
			} else if ("E".equals(type)) {
				type = "A";
			}
			String queryStr = "";
			for (int i = 0; i < ids.length; i++) {

				// escapeTerm also escapes whitespace, so an id containing spaces stays one term in
				// this space-separated list.
				queryStr += escapeTerm(ids[i]) + " ";
			}
			if (queryStr.length() > 0) {
				queryStr = queryStr.substring(0, queryStr.lastIndexOf(" "));
			}

			// Example: ids {"12","34"} with type "M" give "+id:(12 34)+source:F".
			queryStr = "+id:(" + queryStr + ")" + "+source:" + escapeTerm(type);

			query.setQuery(queryStr);
			query.setRows(500);
			response = server.query(query, METHOD.POST);
			iQueryResponse.setResponse(response);

		} catch (Exception e) {
			throw e;
		}
		return iQueryResponse;
	}

	/**
	 * 删除明星
	 * 
	 * @param query
	 */
	public void deleteByQueryPeople(String query) {
		// Deletes from the actor core on the solr.server host, not through the create client
		// addPeopleDoc uses; a commit follows, and failures are printed, not thrown.
		try {
			server_star.deleteByQuery(query);
			server_star.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteByQuery(String query) {
		try {
			// Each video-core delete is committed at once; failures are printed, not thrown.
			server.deleteByQuery(query);
			server.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteById(String id) {
		try {
			server.deleteById(id);
			server.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteByIds(List<String> ids) {
		try {
			// The whole list goes in one delete request, followed by a single commit.
			server.deleteById(ids);
			server.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public IQueryResponse getByQueryString(String queryStr, int count)
			throws Exception {

		// queryStr is sent as written; the first count rows come back in the default sort, and
		// with no facet request all six totals stay zero.
		SolrQuery query = null;

		IQueryResponse iQueryResponse = new IQueryResponse();
		QueryResponse response = null;

		int film_total = 0;
		int tv_total = 0;
		int arts_total = 0;
		int anime_total = 0;
		int doc_total = 0; // 纪录片
		int other_total = 0;

		try {
			query = new SolrQuery();

			query.setQuery(queryStr);
			query.setStart(0);
			query.setRows(count);

			query.addSort("publishTime", ORDER.desc); // 上映时间
			query.addSort("playCount", ORDER.desc);
			query.addSort("updateTime", ORDER.desc); // 更新时间
			query.addSort("scores", ORDER.desc);

			response = server.query(query);

			iQueryResponse.setResponse(response);
			iQueryResponse.setAnime_total(anime_total);
			iQueryResponse.setFilm_total(film_total);
			iQueryResponse.setTv_total(tv_total);
			iQueryResponse.setOther_total(other_total);
			iQueryResponse.setArts_total(arts_total);
			iQueryResponse.setDoc_total(doc_total);
		} catch (Exception e) {
			throw e;
		}
		return iQueryResponse;
	}

	/*
	 * 直播专用SOLR
	 */
	public QueryResponse getLivByQueryString(boolean bgroup, String groupfield,
			String grouplimit, String queryStr, int ipage, int ipagesize)
			throws Exception {

		SolrQuery param = new SolrQuery();

		param.setQuery(queryStr);
		param.setRows(ipagesize);
		// ipage is one-based: ipage 1 starts at row 0, ipage 3 with size 10 at row 20.
		param.setStart((ipage - 1) * ipagesize);
		// Result grouping is on when bgroup is true, by groupfield with grouplimit documents per
		// group; ngroups asks for the total group count, and each group is ordered by L_times
		// ascending.
		param.setParam("group", bgroup);
		param.setParam("group.field", groupfield);
		param.setParam("group.limit", grouplimit);
		param.setParam("group.ngroups", true);
		param.setParam("group.sort", "L_times asc");

		QueryResponse response = null;
		// Only SolrServerException is caught, yielding null; other exceptions propagate.
		try {
			response = server_live.query(param);
		} catch (SolrServerException e) {
			e.printStackTrace();
		}
		return response;

	}

	/*
	 * 直播按查询串检索，按得分排序
	 */

	public QueryResponse getLiveKankeIDByQueryString(String queryStr,
			int ipage, int ipagesize) throws Exception {

		SolrQuery param = new SolrQuery();

		// queryStr is sent as written, ranked by score; one-based paging as in
		// getLivByQueryString.
		param.setQuery(queryStr);
		param.setRows(ipagesize);
		param.setStart((ipage - 1) * ipagesize);
		param.addSort("score", ORDER.desc);
		param.setHighlightSnippets(2);
		param.setHighlightFragsize(100);
		QueryResponse response = null;
		try {
			response = server_live.query(param);
		} catch (SolrServerException e) {
			e.printStackTrace();
		}
		return response;

	}
	
	/**
	 * 公播匹配SOLR
	 * @param key 公播名称
	 * @param videoType 视频类型
	 * @param ipage 分页
	 * @param ipagesize	分页大小
	 * @throws Exception
	 */
	public QueryResponse getPublicVoList(String key,String videoType, int ipage, int ipagesize) throws Exception {
		// key must not be null, since its length is read directly.
		SolrQuery query = new SolrQuery();
		String querystr = "";
		if(videoType!=null&&!"".equals(videoType)){
			// Keys over two characters are segmented by IK on S_title; the parsed text is copied
			// with the field renamed to S_alias, so the same terms are searched in both fields.
			// Shorter keys become an exact escaped phrase on both fields.
			if (key.length() > 2) {
				querystr = "S_title:'" + ikPhrase(key) + "'";
				Query r = IKQueryParser.parse(querystr);
				String temp = r.toString();
				// replaceAll takes a regex, but "S_title" has no special characters, so this is a
				// plain rename.
				temp = temp.replaceAll("S_title", "S_alias");
				// A non-empty videoType adds a required S_columnType phrase.
				querystr = "+((" + r.toString() + ")" + " (" + temp + "))"+"+(S_columnType:\""+escapeTerm(videoType)+"\")";
			}else{
				querystr = "+(S_title:\"" + escapeTerm(key) + "\" S_alias:\"" + escapeTerm(key) + "\")"+"+(S_columnType:\""+escapeTerm(videoType)+"\")";
			}
		}else{
			if (key.length() > 2) {
				querystr = "S_title:'" + ikPhrase(key) + "'";
				Query r = IKQueryParser.parse(querystr);
				String temp = r.toString();
				temp = temp.replaceAll("S_title", "S_alias");
				querystr = "+((" + r.toString() + ")" + " (" + temp + "))";
			} else {
				querystr = "+(S_title:\"" + escapeTerm(key) + "\" S_alias:\"" + escapeTerm(key) + "\")";
			}
		}
		query.setQuery(querystr);
		// One-based paging; a search failure is printed with the key and null is returned.
		query.setStart((ipage - 1) * ipagesize);
		query.setRows(ipagesize);
		query.addSort("score", ORDER.desc);
		query.setHighlightSnippets(2);
		query.setHighlightFragsize(100);
		QueryResponse response = null;
		try {
			response = server_public.query(query);
		} catch (SolrServerException e) {
			System.out.println("搜索关键字:" + key + ":发生错误:" + e.getMessage());
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * 查询点播所有视频信息
	* @throws Exception
	 */
	public QueryResponse getAllVideoList(String key,String videoType, int ipage, int ipagesize) throws Exception {
		// Same construction as getPublicVoList, on the all-video core, using title and mutiTitle
		// with a videoType filter.
		SolrQuery query = new SolrQuery();
		String querystr = "";
		if(videoType!=null&&!"".equals(videoType)){
			if (key.length() > 2) {
				querystr = "title:'" + ikPhrase(key) + "'";
				Query r = IKQueryParser.parse(querystr);
				String temp = r.toString();
				// Every occurrence of "title" in the parsed text becomes "mutiTitle".
				temp = temp.replaceAll("title", "mutiTitle");
				querystr = "+((" + r.toString() + ")" + " (" + temp + "))"+"+(videoType:\""+escapeTerm(videoType)+"\")";
			}else{
				querystr = "+(title:\"" + escapeTerm(key) + "\" mutiTitle:\"" + escapeTerm(key) + "\")"+"+(videoType:\""+escapeTerm(videoType)+"\")";
			}
		}else{
			if (key.length() > 2) {
				querystr = "title:'" + ikPhrase(key) + "'";
				Query r = IKQueryParser.parse(querystr);
				String temp = r.toString();
				temp = temp.replaceAll("title", "mutiTitle");
				querystr = "+((" + r.toString() + ")" + " (" + temp + "))";
			} else {
				querystr = "+(title:\"" + escapeTerm(key) + "\" mutiTitle:\"" + escapeTerm(key) + "\")";
			}
		}
		query.setQuery(querystr);
		query.setStart((ipage - 1) * ipagesize);
		query.setRows(ipagesize);
		query.addSort("score", ORDER.desc);
		query.setHighlightSnippets(2);
		query.setHighlightFragsize(100);
		QueryResponse response = null;
		try {
			response = server_all_video.query(query);
		} catch (SolrServerException e) {
			System.out.println("搜索关键字:" + key + ":发生错误:" + e.getMessage());
			e.printStackTrace();
		}
		return response;
	}
	/**
	 * 根据id查询点播所有信息表id对应的数据
	* @throws Exception
	 */
	public QueryResponse getAllVideoById(String id, int ipage, int ipagesize) throws Exception {
		SolrQuery query = new SolrQuery();
		// Exact escaped id phrase on the all-video core, with one-based paging.
		String querystr = "id:\""+escapeTerm(id)+"\"";
		query.setQuery(querystr);
		query.setStart((ipage - 1) * ipagesize);
		query.setRows(ipagesize);
		query.addSort("score", ORDER.desc);
		query.setHighlightSnippets(2);
		query.setHighlightFragsize(100);
		QueryResponse response = null;
		try {
			response = server_all_video.query(query);
		} catch (SolrServerException e) {
			System.out.println("搜索关键字:" + id + ":发生错误:" + e.getMessage());
			e.printStackTrace();
		}
		return response;
	}
	
	/*
	 * 公播扩展表专用SOLR
	 */
	
	public QueryResponse getPublicExList(String id) throws Exception {
		SolrQuery query = new SolrQuery();
		// Returns up to the first 10 publicEx documents whose id matches the escaped phrase.
		String querystr = "id:\""+escapeTerm(id)+"\"";
		query.setQuery(querystr);
		query.setStart(0);
		query.setRows(10);
		query.addSort("score", ORDER.desc);
		query.setHighlightSnippets(2);
		query.setHighlightFragsize(100);
		QueryResponse response = null;
		try {
			response = server_public_ex.query(query);
		} catch (SolrServerException e) {
			System.out.println("搜索关键字:" + id + ":发生错误:" + e.getMessage());
			e.printStackTrace();
		}
		return response;
	}

	public static void main(String args[]) throws Exception {
		// Builds the singleton from the configured servers and prints the all-video lookup for one
		// id, page 1 with size 1.
		SolrServer server = SolrServer.getInstance();
		QueryResponse res = server.getAllVideoById("documentary25052",1,1);
		System.err.println(res);
	}
}
