/*
 * Lazily creates one shared instance holding two SolrJ clients under the solr.metaData.server base
 * URL: server for the video_web core and server_data for video_data_day. addDoc and deleteByQuery
 * pick a client by comparing coreName with the CoreName names and do nothing for any other name.
 * Every query method and both id deletes use only the video_web client. The key/value query
 * overloads take a zero-based page. searchMvs and the conditionQuery overload take a one-based
 * page and query twice, first to read numFound as the total and then to fetch the sorted page.
 */
package com.web.solr.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;

public class MetaDataServer {

	private static volatile MetaDataServer instance = null;

	private HttpSolrServer server;

	private HttpSolrServer server_data;

	private String url;

	private String url_data;

	private static Properties prop = null;

	static {
		InputStream is = null;
		InputStreamReader reader = null;
		try {
			prop = new Properties();
			is = MetaDataServer.class.getResourceAsStream("solr.properties");
			reader = new InputStreamReader(is, "UTF-8");
			prop.load(reader);
		} catch (Exception e) {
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

	private MetaDataServer() {
	}

	/**
	 * Same double-checked locking as CrawlerServer: the instance is assigned only after initSolr
	 * has set up both clients, so other threads never see it half configured.
	 */
	public static MetaDataServer getInstance() {
		if (instance == null) {
			synchronized (MetaDataServer.class) {
				if (instance == null) {
					MetaDataServer metaDataServer = new MetaDataServer();
					metaDataServer.initSolr();
					instance = metaDataServer;
				}
			}
		}
		return instance;
	}

	private void initSolr() {
		try {
			String baseUrl = prop.getProperty("solr.metaData.server");
			// Appends the core name after a slash, so the base URL should not end in one.
			url = baseUrl + "/" + CoreName.video_web.name();

			server = new HttpSolrServer(url);
			// 设定数据和查询结果压缩
			server.setAllowCompression(true);
			// 使用XML格式解析响应
			server.setParser(new XMLResponseParser());
			// 指定连接超时时间
			server.setConnectionTimeout(30 * 1000);
			// 设定是否使用followredirects(http的实现)
			server.setFollowRedirects(false);
			// 设置最大并行连接
			server.setDefaultMaxConnectionsPerHost(1000);
			// 最大尝试连接次数
			server.setMaxRetries(3);
			// 设定最大总连接
			server.setMaxTotalConnections(1000);
			// 设定超时时间
			server.setSoTimeout(30 * 1000);

			// The second client gets exactly the same connection settings as the first.
			url_data = baseUrl + "/" + CoreName.video_data_day.name();

			server_data = new HttpSolrServer(url_data);
			// 设定数据和查询结果压缩
			server_data.setAllowCompression(true);
			// 使用XML格式解析响应
			server_data.setParser(new XMLResponseParser());
			// 指定连接超时时间
			server_data.setConnectionTimeout(30 * 1000);
			// 设定是否使用followredirects(http的实现)
			server_data.setFollowRedirects(false);
			// 设置最大并行连接
			server_data.setDefaultMaxConnectionsPerHost(1000);
			// 最大尝试连接次数
			server_data.setMaxRetries(3);
			// 设定最大总连接
			server_data.setMaxTotalConnections(1000);
			// 设定超时时间
			server_data.setSoTimeout(30 * 1000);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds SolrInputDocuments to the named core, then optimizes and commits there. Failures are
	 * rethrown to the caller.
	 */
	public void addDoc(Collection<SolrInputDocument> docs, String coreName)
			throws Exception {
		try {
			// A null coreName throws NullPointerException, which is rethrown after the finally
			// block runs.
			if (coreName.equals(CoreName.video_web.name())) {
				server.add(docs);
				server.optimize();
				server.commit();
			} else if (coreName.equals(CoreName.video_data_day.name())) {
				server_data.add(docs);
				server_data.optimize();
				server_data.commit();
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// The batch is cleared even when the add fails or coreName matches neither core, so a
			// failed batch has to be rebuilt by the caller.
			docs.clear();
		}
	}

	/**
	 * Like the document overload, but SolrJ binds each object's annotated fields into a document
	 * through addBeans; objects is likewise cleared in every case.
	 */
	public void addDoc(List<?> objects, String coreName) throws Exception {
		try {
			if (coreName.equals(CoreName.video_web.name())) {
				server.addBeans(objects);
				server.optimize();
				server.commit();
			} else if (coreName.equals(CoreName.video_data_day.name())) {
				server_data.addBeans(objects);
				server_data.optimize();
				server_data.commit();
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			objects.clear();
		}
	}

	/**
	 * @param start
	 *            当前页
	 * @param count
	 *            每页显示的条数
	 * @param params
	 *            key条件
	 * @param values
	 *            value条件
	 * @return
	 * @throws Exception
	 */
	public IQueryResponse query(int start, int count, String[] params,
			String[] values) throws Exception {
		SolrQuery query = null;
		IQueryResponse iQueryResponse = new IQueryResponse();
		QueryResponse response = null;
		// 电影总数
		int film_total = 0;
		// 电视剧总数
		int tv_total = 0;
		// 综艺总数
		int arts_total = 0;
		// 动漫总数
		int anime_total = 0;
		// 纪录片总数
		int doc_total = 0;
		// 其他
		int other_total = 0;
		try {
			query = new SolrQuery();
			// Builds the same quoted phrase group as CrawlerServer: params {title} with values {x}
			// give +(title:"x" ).
			String queryStr = "+(";
			if (params != null && params.length > 0
					&& params.length == values.length) {
				for (int i = 0; i < params.length; i++) {
					queryStr += params[i] + ":\"" + values[i] + "\" ";
				}
				queryStr += ")";
				query.setQuery(queryStr);
			} else {
				query.setQuery("+(web_url:*)");
			}
			// start is zero-based here: page 1 with count 10 skips 10 rows.
			query.setStart(start * count);
			query.setRows(count);
			query.addSort("score", SolrQuery.ORDER.desc);
			// Always searches video_web; the category counts set below are all zero.
			response = server.query(query);

			iQueryResponse.setResponse(response);
			iQueryResponse.setAnime_total(anime_total);
			iQueryResponse.setFilm_total(film_total);
			iQueryResponse.setTv_total(tv_total);
			iQueryResponse.setOther_total(other_total);
			iQueryResponse.setArts_total(arts_total);
			iQueryResponse.setDoc_total(doc_total);
			return iQueryResponse;

		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * @param start
	 *            当前页
	 * @param count
	 *            每页显示的条数
	 * @param params
	 *            key条件
	 * @param values
	 *            value条件
	 * @param startTime
	 *            开始时间
	 * @param endTime
	 *            结束时间
	 * @return
	 * @throws Exception
	 */
	public IQueryResponse query(int start, int count, String[] params,
			String[] values, long startTime, long endTime) throws Exception {
		SolrQuery query = null;
		IQueryResponse iQueryResponse = new IQueryResponse();
		QueryResponse response = null;
		// 电影总数
		int film_total = 0;
		// 电视剧总数
		int tv_total = 0;
		// 综艺总数
		int arts_total = 0;
		// 动漫总数
		int anime_total = 0;
		// 纪录片总数
		int doc_total = 0;
		// 其他
		int other_total = 0;
		try {
			query = new SolrQuery();
			String queryStr = "";
			if (params != null && params.length > 0
					&& params.length == values.length) {
				for (int i = 0; i < params.length; i++) {
					// Unquoted AND clauses with the trailing AND removed, plus an inclusive
					// updateTime range: a:1 AND updateTime:[100 TO 200].
					queryStr += (params[i] + ":" + values[i] + " AND ");
				}
				queryStr = queryStr.substring(0, queryStr.lastIndexOf(" AND "));
				queryStr += (" AND updateTime:[" + startTime + " TO " + endTime + "]");
				query.setQuery(queryStr);
			} else {
				queryStr = "web_url:*" + " AND updateTime:[" + startTime
						+ " TO " + endTime + "]";
				query.setQuery(queryStr);
			}
			query.setStart(start * count);
			query.setRows(count);
			query.addSort("score", SolrQuery.ORDER.desc);
			response = server.query(query);

			iQueryResponse.setResponse(response);
			iQueryResponse.setAnime_total(anime_total);
			iQueryResponse.setFilm_total(film_total);
			iQueryResponse.setTv_total(tv_total);
			iQueryResponse.setOther_total(other_total);
			iQueryResponse.setArts_total(arts_total);
			iQueryResponse.setDoc_total(doc_total);
			return iQueryResponse;

		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * 删除索引
	 * 
	 * @param query
	 * @param coreName
	 */
	public void deleteByQuery(String query, String coreName) {
		// Routes by coreName like addDoc and commits right away; errors, including a null
		// coreName, are only printed.
		try {
			if (coreName.equals(CoreName.video_web.name())) {
				server.deleteByQuery(query);
				server.commit();
			} else if (coreName.equals(CoreName.video_data_day.name())) {
				server_data.deleteByQuery(query);
				server_data.commit();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 根据索引ID删除
	 * 
	 * @param id
	 */
	public void deleteById(String id) {
		try {
			// Acts only on video_web, whichever core holds the id.
			server.deleteById(id);
			server.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 根据索引ID集合删除
	 * 
	 * @param ids
	 */
	public void deleteByIds(List<String> ids) {
		try {
			server.deleteById(ids);
			server.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 通过uids查询列表
	 * 
	 * @param uidList
	 * @return
	 * @throws Exception
	 */
	public IQueryResponse getMVsByUids(List<String> uidList) throws Exception {
		SolrQuery query = null;
		IQueryResponse iQueryResponse = new IQueryResponse();
		QueryResponse response = null;
		try {
			if (uidList != null && uidList.size() > 0) {
				// uids [a, b] produce +(videoType:mv  AND (id:a OR id:b)  ), so only mv documents
				// with one of those ids match.
				StringBuilder conditionQuery = new StringBuilder("+(");
				conditionQuery.append("videoType:mv ");
				for (int i = 0; i < uidList.size(); i++) {
					if (i == 0) {
						conditionQuery.append(" AND (id:").append(
								uidList.get(i));
					} else {
						conditionQuery.append(" OR id:").append(uidList.get(i));
					}

				}
				conditionQuery.append(") ").append(" )");
				query = new SolrQuery();
				query.setQuery(conditionQuery.toString());
				// Rows equal the number of uids, so one page holds every match when ids are
				// unique; no offset is set.
				query.setRows(uidList.size());
				response = server.query(query);

				iQueryResponse.setResponse(response);
				return iQueryResponse;
			} else {
				// A null or empty list gives null, not an empty response, so callers must check
				// for it.
				return null;
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * MV搜索
	 * 
	 * @param start
	 *            当前页
	 * @param count
	 *            每页显示的条数
	 * @param conditionQuery
	 *            搜索条件
	 * @return
	 * @throws Exception
	 */
	public IQueryResponse searchMvs(int start, int count, String conditionQuery)
			throws Exception {
		SolrQuery query = null;
		IQueryResponse iQueryResponse = new IQueryResponse();
		QueryResponse response = null;
		try {
			query = new SolrQuery();
			query.setQuery(conditionQuery);
			// First pass, with default rows, is used only to read numFound for the total.
			QueryResponse countResponse = server.query(query);
			long totalCount = countResponse.getResults().getNumFound();
			// start is one-based: page 1 with count 10 gives offset 0, so start must be at least
			// 1.
			query.setStart((start - 1) * count);
			query.setRows(count);
			query.addSort("title_i", SolrQuery.ORDER.asc);
			response = server.query(query);
			iQueryResponse.setResponse(response);
			// numFound is a long and is narrowed to int for IQueryResponse.
			iQueryResponse.setTotal((int) totalCount);
			return iQueryResponse;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 按条件分页查询
	 * 
	 * @param start
	 *            当前页
	 * @param count
	 *            每页显示的条数
	 * @param conditionQuery
	 *            查询条件
	 * @param orderBys
	 *            排序字段
	 * @param sorts
	 *            排序字段对应的升序或降序,<br>
	 *            -1：降序，其他:升序
	 * @return
	 * @throws Exception
	 */
	public IQueryResponse query(int start, int count, String conditionQuery,
			List<String> orderBys, List<String> sorts) throws Exception {
		SolrQuery query = null;
		IQueryResponse iQueryResponse = new IQueryResponse();
		QueryResponse response = null;
		try {
			query = new SolrQuery();
			query.setQuery(conditionQuery);
			// Counts matches before paging, as searchMvs does.
			QueryResponse countResponse = server.query(query);
			long totalCount = countResponse.getResults().getNumFound();
			query.setStart((start - 1) * count);
			query.setRows(count);
			// Each orderBys entry is paired with the sorts entry at the same index. Lists of
			// unequal size, or a null list, add no sort. For example, {updateTime, title_i} with
			// {-1, 1} sort updateTime descending and then title_i ascending.
			if (orderBys != null && sorts != null
					&& orderBys.size() == sorts.size()) {
				for (int i = 0; i < orderBys.size(); i++) {
					if ("-1".equals(sorts.get(i))) {
						query.addSort(orderBys.get(i), SolrQuery.ORDER.desc);
					} else {
						query.addSort(orderBys.get(i), SolrQuery.ORDER.asc);
					}

				}
			}
			response = server.query(query);

			iQueryResponse.setResponse(response);
			iQueryResponse.setTotal((int) totalCount);
			return iQueryResponse;

		} catch (Exception e) {
			throw e;
		}

	}

	public static void main(String[] args) throws Exception {
		MetaDataServer metaDataServer = MetaDataServer.getInstance();

		// Requests page 1 of 10 with empty sort lists, so no sort is added, and prints each title.
		IQueryResponse iResponse = metaDataServer
				.query(
						1,
						10,
						"+(videoType:mv  AND category:高清 AND category:民谣 AND category:女艺人 AND region:内地)",
						new ArrayList<String>(), new ArrayList<String>());

		QueryResponse qResponse = iResponse.getResponse();
		SolrDocumentList docs = qResponse.getResults();
		System.out.println("docs.size():" + docs.size());
		for (int i = 0; i < docs.size(); i++) {

			SolrDocument doc = docs.get(i);
			System.out.println("<title>:"
					+ String.valueOf(doc.getFieldValue("title")));
		}

	}
}
