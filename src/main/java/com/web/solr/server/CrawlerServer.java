/*
 * Lazily creates one shared SolrJ HttpSolrServer client for the "crawler" core, whose base URL is
 * read from solr.properties by a static initializer. getInstance builds and configures the client
 * once, and every add, query and delete method then goes through that same client. Adds and
 * deletes commit right away. The two query overloads turn parallel key/value arrays into a Lucene
 * query string, page it and sort it by score, then wrap the SolrJ response in IQueryResponse.
 * Errors during loading, setup, adding and deleting are only printed, while queries rethrow
 * theirs.
 */
package com.web.solr.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;

public class CrawlerServer {
	private static volatile CrawlerServer instance = null;
	private HttpSolrServer server;

	private String url;

	private static Properties prop = null;

	static {
		// Runs once at class load, and the file name is resolved relative to this class's package.
		// If the file is absent, the stream is null and the reader constructor throws. The error
		// is printed and prop stays an empty Properties, so initSolr later reads a null base URL.
		InputStream is = null;
		InputStreamReader reader = null;
		try {
			prop = new Properties();
			is = CrawlerServer.class.getResourceAsStream("solr.properties");
			reader = new InputStreamReader(is, "UTF-8");
			prop.load(reader);
		} catch (Exception e) {
			System.out.println("请检查配置文件是否存在");
			e.printStackTrace();
		} finally {
			try {
				// Closing the reader also closes the wrapped stream, so the second close does
				// nothing more, and errors on close are ignored.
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
	 * Private, so the only instance is the one getInstance creates.
	 */
	private CrawlerServer() {
	}

	/**
	 * Double-checked locking on a volatile instance, published only after initSolr has run.
	 */
	public static CrawlerServer getInstance() {
		if (instance == null) {
			synchronized (CrawlerServer.class) {
				// Checked again under the lock, so a thread that waited here does not build a
				// second client.
				if (instance == null) {
					CrawlerServer crawlerServer = new CrawlerServer();
					crawlerServer.initSolr();
					instance = crawlerServer;
				}
			}
		}
		return instance;
	}

	private void initSolr() {
		try {

			String baseUrl = prop.getProperty("solr.crawler.server");
			// The core path is appended after a slash, so the property value should not end in
			// one.
			url = baseUrl + "/crawler";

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

		} catch (Exception ex) {
			// Errors are only printed, and getInstance still publishes the instance, with server
			// left null if construction failed.
			ex.printStackTrace();
		}
	}

	/**
	 * Sends the batch, optimizes and commits on the shared client, so the documents are searchable
	 * when the call returns; exceptions are printed, not rethrown.
	 */
	public void addDoc(Collection<SolrInputDocument> docs) {
		try {
			server.add(docs);
			server.optimize();
			server.commit();
			// Emptied only once committed, so a failed batch stays in the collection for a retry.
			docs.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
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
			// Builds one required group of quoted phrase clauses separated by spaces: params
			// {title, region} with values {x, y} give +(title:"x" region:"y" ).
			String queryStr = "+(";
			// values must be non-null whenever params is non-empty. Empty params, or arrays of
			// unequal length, fall back to matching every document that has a web_url value.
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

			// start is a zero-based page index: start 2 with count 10 skips 20 rows.
			query.setStart(start * count);
			query.setRows(count);
			query.addSort("score", SolrQuery.ORDER.desc);
			response = server.query(query);

			// All six category counts are zero here, so getTotal on the result yields 0; the hit
			// count comes from response.getResults().getNumFound().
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
					// Unquoted clauses are joined by AND, the trailing AND is cut, and an
					// inclusive updateTime range is appended: params {a, b}, values {1, 2} and
					// times 100 and 200 give a:1 AND b:2 AND updateTime:[100 TO 200].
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
			// Same zero-based paging and score sort as the four-argument overload.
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
	 */
	public void deleteByQuery(String query) {
		try {
			// Committed at once so the deletion shows in the next search; failures are only
			// printed.
			server.deleteByQuery(query);
			server.commit();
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
			// Deletes the whole id list in one request followed by one commit.
			server.deleteById(ids);
			server.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
