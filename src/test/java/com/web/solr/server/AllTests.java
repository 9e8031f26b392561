package com.web.solr.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Starts the real Solr on the project's solr/ home once, at the port solr.properties names, for
 * every test class, and stops it after.
 */
@RunWith(Suite.class)
@SuiteClasses({ SolrServerTest.class, MetaDataServerTest.class,
		CrawlerServerTest.class, TokenStringTest.class })
public class AllTests {

	// Static, so one server serves every class in the suite. Running a single test class by itself
	// starts no Solr.
	private static JettySolrRunner solr;

	@BeforeClass
	public static void startSolr() throws Exception {
		// "solr" is resolved against the working directory. The port must match the one core()
		// puts in its URLs.
		solr = new JettySolrRunner("solr", "/solr", 8983);
		solr.start();
	}

	@AfterClass
	public static void stopSolr() throws Exception {
		solr.stop();
	}

	static HttpSolrServer core(String name) {
		return new HttpSolrServer("http://localhost:8983/solr/" + name);
	}

	/** Empties each named core. */
	static void clear(String... names) throws Exception {
		for (String name : names) {
			HttpSolrServer core = core(name);
			// The commit makes the deletes visible to searches in the next test. Without it, old
			// documents would still be found.
			core.deleteByQuery("*:*");
			core.commit();
		}
	}

	/** Adds documents to a core the class under test has no add for. */
	static void add(String name, SolrInputDocument... docs) throws Exception {
		HttpSolrServer core = core(name);
		for (SolrInputDocument doc : docs) {
			core.add(doc);
		}
		core.commit();
	}

	/** A document from field/value pairs. */
	static SolrInputDocument doc(Object... pairs) {
		SolrInputDocument doc = new SolrInputDocument();
		// Pairs must come in key/value order with an even count. An odd count throws
		// ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
		for (int i = 0; i < pairs.length; i += 2) {
			doc.addField((String) pairs[i], pairs[i + 1]);
		}
		return doc;
	}

	/** Typed as a Collection, the form a caller of MetaDataServer.addDoc passes. */
	static Collection<SolrInputDocument> docs(SolrInputDocument... docs) {
		// Copied because Arrays.asList is fixed-size and clear() on it throws
		// UnsupportedOperationException. The servers empty the collection they are given.
		return new ArrayList<SolrInputDocument>(Arrays.asList(docs));
	}

	static long count(String name, String q) throws Exception {
		// numFound counts every match, not only the rows returned.
		return core(name).query(new SolrQuery(q)).getResults().getNumFound();
	}

	/** The ids of the documents, in their order. */
	static List<String> ids(SolrDocumentList docs) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < docs.size(); i++) {
			ids.add((String) docs.get(i).getFieldValue("id"));
		}
		return ids;
	}

	static List<String> ids(IQueryResponse response) {
		return ids(response.getResponse().getResults());
	}
}
