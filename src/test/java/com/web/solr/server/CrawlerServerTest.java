/*
 * Runs the CrawlerServer singleton against the crawler core from start to finish. It indexes three
 * pages, shows that a refused batch stays in the caller's collection, queries by key/value,
 * zero-based page and inclusive updateTime range, then deletes by id, by id list and by query
 * until nothing is left.
 */
package com.web.solr.server;

import static com.web.solr.server.AllTests.clear;
import static com.web.solr.server.AllTests.doc;
import static com.web.solr.server.AllTests.docs;
import static com.web.solr.server.AllTests.ids;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;

import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

public class CrawlerServerTest {

	@Test
	public void indexesQueriesAndDeletesCrawledPages() throws Exception {
		// Emptied first so every count and id list below comes only from the documents added here.
		clear("crawler");
		CrawlerServer server = CrawlerServer.getInstance();
		server.addDoc(docs(
				doc("id", "c1", "web_url", "http://a.com/1", "site", "a", "updateTime", 100),
				doc("id", "c2", "web_url", "http://b.com/2", "site", "b", "updateTime", 200),
				doc("id", "c3", "web_url", "http://b.com/3", "site", "b", "updateTime", 300)));
		// a batch Solr refuses stays in the collection for a retry
		Collection<SolrInputDocument> refused = docs(doc("id", "c4", "updateTime", "unknown"));
		server.addDoc(refused);
		// The non-numeric updateTime makes Solr refuse c4, so addDoc leaves the collection as it
		// was; c4 is never indexed.
		assertEquals(1, refused.size());
		assertEquals(Arrays.asList("c2"), ids(server.query(0, 10,
				new String[] { "web_url" }, new String[] { "http://b.com/2" })));
		// The page index is zero-based: page 1 of size 2 skips two of the three pages and leaves
		// c3.
		assertEquals(Arrays.asList("c3"), ids(server.query(1, 2, null, null)));
		// Both ends of the range are inclusive, so updateTime 200 and 300 both match and give c2
		// and c3.
		assertEquals(Arrays.asList("c2", "c3"), ids(server.query(0, 10,
				new String[] { "site" }, new String[] { "b" }, 200, 300)));
		// The upper bound 100 still takes c1, whose updateTime is exactly 100.
		assertEquals(Arrays.asList("c1"), ids(server.query(0, 10, null, null, 0, 100)));

		server.deleteById("c2");
		assertEquals(Arrays.asList("c3"), ids(server.query(0, 10,
				new String[] { "site" }, new String[] { "b" })));
		// After c2 is gone, removing c3 by id list and c1 by query leaves the core empty, which
		// the last assertion checks.
		server.deleteByIds(Arrays.asList("c3"));
		server.deleteByQuery("site:a");
		assertEquals(0, server.query(0, 10, null, null).getResponse().getResults().size());
	}
}
