/*
 * Exercises the MetaDataServer singleton against the video_web and video_data_day cores, both
 * emptied before each test. addDoc takes a core name, and the tests expect it to write only to
 * that core and to ignore other names. The query, delete and lookup methods without a core
 * argument are expected to read from or remove from video_web. addWeb's four documents carry known
 * title_i and updateTime values, so each ordering, paging and range assertion can be traced by
 * hand.
 */
package com.web.solr.server;

import static com.web.solr.server.AllTests.clear;
import static com.web.solr.server.AllTests.count;
import static com.web.solr.server.AllTests.doc;
import static com.web.solr.server.AllTests.docs;
import static com.web.solr.server.AllTests.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.solr.client.solrj.beans.Field;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Before;
import org.junit.Test;

public class MetaDataServerTest {

	/**
	 * getInstance is called once per test instance; every test then works through the same
	 * singleton.
	 */
	private final MetaDataServer server = MetaDataServer.getInstance();

	/** A caller's own bean. */
	public static class Video {
		@Field
		public String id;
		@Field
		public String title;

		Video(String id, String title) {
			this.id = id;
			this.title = title;
		}
	}

	@Before
	public void emptyCores() throws Exception {
		clear("video_web", "video_data_day");
	}

	/**
	 * Three mv and one film. Their title_i order is mv2(1), mv1(2), mv3(3), f1(4), and their
	 * updateTime values rise from 100 to 400 in id order.
	 */
	private void addWeb() throws Exception {
		server.addDoc(docs(
				doc("id", "mv1", "videoType", "mv", "category", "高清", "title", "小情歌", "title_i", 2, "web_url", "http://a.com/1", "updateTime", 100),
				doc("id", "mv2", "videoType", "mv", "category", "民谣", "title", "南山南", "title_i", 1, "web_url", "http://a.com/2", "updateTime", 200),
				doc("id", "mv3", "videoType", "mv", "category", "高清", "title", "成都", "title_i", 3, "web_url", "http://a.com/3", "updateTime", 300),
				doc("id", "f1", "videoType", "film", "category", "高清", "title", "英雄", "title_i", 4, "web_url", "http://b.com/4", "updateTime", 400)),
				CoreName.video_web.name());
	}

	@Test
	public void addDocReachesOnlyTheNamedCoreAndAlwaysEmptiesTheList() throws Exception {
		Collection<SolrInputDocument> list = docs(doc("id", "w1"));
		server.addDoc(list, "video_web");
		server.addDoc(docs(doc("id", "d1")), "video_data_day");
		list = docs(doc("id", "x1"));
		// "other" names neither core, yet the list is still emptied. The counts below show that x1
		// reached no core.
		server.addDoc(list, "other");
		assertTrue(list.isEmpty());
		assertEquals(Arrays.asList(1L, 0L, 0L), Arrays.asList(count("video_web", "id:w1"),
				count("video_web", "id:d1"), count("video_web", "id:x1")));
		assertEquals(Arrays.asList(1L, 0L, 0L), Arrays.asList(count("video_data_day", "id:d1"),
				count("video_data_day", "id:w1"), count("video_data_day", "id:x1")));

		// Wrapped in an ArrayList because addDoc empties the list, and the fixed-size list from
		// Arrays.asList would throw on clear.
		List<Object> beans = new ArrayList<Object>(Arrays.asList(new Video("b1", "英雄")));
		server.addDoc(beans, "video_data_day");
		assertTrue(beans.isEmpty());
		assertEquals(1, count("video_data_day", "title:英雄"));
	}

	@Test
	public void queryByKeyValueOnZeroBasedPagesAndInclusiveTimeRange() throws Exception {
		addWeb();
		assertEquals(Arrays.asList("mv3"), ids(server.query(0, 10,
				new String[] { "web_url" }, new String[] { "http://a.com/3" })));
		assertEquals(4, server.query(0, 10, null, null).getResponse().getResults().size());
		// Zero-based paging: page 1 of size 3 skips three of the four documents and leaves f1.
		assertEquals(Arrays.asList("f1"), ids(server.query(1, 3, null, null)));
		assertEquals(Arrays.asList("mv1", "mv2"), ids(server.query(0, 10,
				null, null, 100, 200)));
		// The range 150..300 drops mv1 (100), and the videoType filter drops f1 (400).
		assertEquals(Arrays.asList("mv2", "mv3"), ids(server.query(0, 10,
				new String[] { "videoType" }, new String[] { "mv" }, 150, 300)));
	}

	@Test
	public void deletesRemoveOnlyWhatTheyNameInTheirCore() throws Exception {
		addWeb();
		server.addDoc(docs(doc("id", "mv1"), doc("id", "mv2")), "video_data_day");
		server.deleteByQuery("id:mv1", "video_data_day");
		assertEquals(4, count("video_web", "*:*"));
		assertEquals(0, count("video_data_day", "id:mv1"));
		// An unknown core name deletes nothing, so mv2 is still found in video_data_day.
		server.deleteByQuery("id:mv2", "other");
		assertEquals(1, count("video_data_day", "id:mv2"));
		server.deleteByQuery("id:mv2", "video_web");
		server.deleteById("mv1");
		server.deleteByIds(Arrays.asList("mv3", "f1"));
		assertEquals(0, count("video_web", "*:*"));
		// The query deletes named video_web, so video_data_day keeps its mv2.
		assertEquals(1, count("video_data_day", "*:*"));
	}

	@Test
	public void getMVsByUidsReturnsOnlyTheMvsAmongTheIds() throws Exception {
		addWeb();
		// An empty list and null both give null, not an empty response.
		assertNull(server.getMVsByUids(new ArrayList<String>()));
		assertNull(server.getMVsByUids(null));
		// f1 has videoType film, so it is left out even though its id was asked for.
		assertEquals(Arrays.asList("mv1", "mv3"), ids(server.getMVsByUids(
				Arrays.asList("mv1", "f1", "mv3"))));
	}

	@Test
	public void searchMvsPagesFromOneInTitleOrder() throws Exception {
		addWeb();
		// The condition is passed through as Solr syntax. Pages start at 1, so page 2 of size 1
		// below holds the second match, mv3.
		IQueryResponse r = server.searchMvs(1, 10, "+(videoType:mv AND category:高清)");
		assertEquals(Arrays.asList("mv1", "mv3"), ids(r));
		assertEquals(2, r.getTotal());
		assertEquals(Arrays.asList("mv3"), ids(server.searchMvs(2, 1,
				"+(videoType:mv AND category:高清)")));
	}

	@Test
	public void queryByConditionSortsDescendingOnlyForMinusOne() throws Exception {
		addWeb();
		// "-1" sorts title_i descending. Page 1 of size 2 gives mv3(3) and mv1(2), while getTotal
		// still counts all three matches.
		IQueryResponse r = server.query(1, 2, "+(videoType:mv)",
				Arrays.asList("title_i"), Arrays.asList("-1"));
		assertEquals(Arrays.asList("mv3", "mv1"), ids(r));
		assertEquals(3, r.getTotal());
		// "1" sorts ascending: mv2, mv1, mv3. Page 2 of size 2 then holds only mv3.
		assertEquals(Arrays.asList("mv3"), ids(server.query(2, 2,
				"+(videoType:mv)", Arrays.asList("title_i"), Arrays.asList("1"))));
	}
}
