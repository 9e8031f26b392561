/*
 * Drives the SolrServer singleton across six cores, each emptied before every test. Videos go in
 * through addDoc and come back through the overloaded query, channel, childTech and people
 * methods, which return an IQueryResponse. The tests check ids, order, paging base and the
 * per-source category totals it carries. Cores that SolrServer has no add for are filled through
 * AllTests.add. Page numbering differs by method: the video and people searches take zero-based
 * pages, while the live, public and allvideo lookups take one-based pages.
 */
package com.web.solr.server;

import static com.web.solr.server.AllTests.add;
import static com.web.solr.server.AllTests.clear;
import static com.web.solr.server.AllTests.count;
import static com.web.solr.server.AllTests.doc;
import static com.web.solr.server.AllTests.docs;
import static com.web.solr.server.AllTests.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.Group;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Before;
import org.junit.Test;

public class SolrServerTest {

	/**
	 * One shared singleton serves every test in the class.
	 */
	private final SolrServer server = SolrServer.getInstance();

	@Before
	public void emptyCores() throws Exception {
		clear("video", "actor", "live", "public", "publicEx", "allvideo");
	}

	/**
	 * Each call gets a fresh collection, since addDoc empties the one it is given.
	 */
	private void videos(SolrInputDocument... docs) {
		server.addDoc(docs(docs));
	}

	/**
	 * Sorts in place, for assertions whose matches may come back in any relevance order.
	 */
	private static List<String> sorted(List<String> ids) {
		Collections.sort(ids);
		return ids;
	}

	@Test
	public void addDocIndexesVideosAndPeopleAndEmptiesTheCollectionOnlyOnSuccess() throws Exception {
		Collection<SolrInputDocument> list = docs(doc("id", "v1", "title", "鬼吹灯"));
		server.addDoc(list);
		// An accepted batch is emptied from the caller's collection.
		assertTrue(list.isEmpty());
		// a batch Solr refuses stays in the collection for a retry
		list = docs(doc("id", "v2", "publishTime", "unknown"));
		// The non-numeric publishTime makes Solr refuse v2, so the collection keeps its one
		// document for a retry.
		server.addDoc(list);
		assertEquals(1, list.size());
		list = docs(doc("id", "p1", "name", "张艺谋"));
		server.addPeopleDoc(list);
		assertTrue(list.isEmpty());
		assertEquals(1, count("video", "id:v1"));
		assertEquals(1, count("actor", "id:p1"));
	}

	@Test
	public void keywordSearchHighlightsAndCountsCategoriesAndFiltersBySource() throws Exception {
		videos(doc("id", "v1", "title", "鬼吹灯之精绝古城", "source", "T"),
				doc("id", "v2", "title", "鬼吹灯之寻龙诀", "source", "F"),
				doc("id", "v3", "title", "舌尖上的中国", "source", "D"));
		// The keyword search runs with highlighting on and source "All". v3 does not match the
		// keyword, so doc_total is 0. v2 (source F) counts toward film_total and v1 (source T)
		// toward tv_total, and the total is 2.
		IQueryResponse all = server.query(null, null, 0, 10, null, null, true,
				"鬼吹灯", "All", null, null);
		assertEquals(Arrays.asList("v1", "v2"), sorted(ids(all)));
		assertEquals(1, all.getFilm_total());
		assertEquals(1, all.getTv_total());
		assertEquals(0, all.getDoc_total());
		assertEquals(2, all.getTotal());
		// Highlights are keyed by document id and then by field. The matched title is wrapped in a
		// red font tag.
		assertTrue(all.getResponse().getHighlighting().get("v2").get("title")
				.get(0).contains("<font color=\"red\">"));

		// Source "F" narrows the same keyword to the film document v2, and the total follows the
		// filter.
		IQueryResponse film = server.query(null, null, 0, 10, null, null,
				false, "鬼吹灯", "F", null, null);
		assertEquals(Arrays.asList("v2"), ids(film));
		assertEquals(1, film.getTotal());
		// a keyword typed in quotes
		assertEquals(Arrays.asList("v1", "v2"), sorted(ids(server.query(null, null,
				0, 10, null, null, false, "'鬼吹灯'", "All", null, null))));
	}

	@Test
	public void categoryTotalsReadEverySourceInEitherCase() throws Exception {
		videos(doc("id", "v1", "region", "内地", "source", "f"),
				doc("id", "v2", "region", "内地", "source", "T"),
				doc("id", "v3", "region", "内地", "source", "a"),
				doc("id", "v4", "region", "内地", "source", "C"),
				doc("id", "v5", "region", "内地", "source", "d"),
				doc("id", "v6", "region", "内地", "source", "X"));
		// Each source letter feeds one total, whatever its case: f film, T tv, a arts, C anime, d
		// doc. X falls into other_total. So all six totals are 1, and getTotal counts every match.
		IQueryResponse r = server.query(new String[] { "region" },
				new String[] { "内地" }, 0, 10, null, null, false, null, "All",
				null, null);
		assertEquals(1, r.getFilm_total());
		assertEquals(1, r.getTv_total());
		assertEquals(1, r.getArts_total());
		assertEquals(1, r.getAnime_total());
		assertEquals(1, r.getDoc_total());
		assertEquals(1, r.getOther_total());
		assertEquals(6, r.getTotal());
	}

	@Test
	public void channelFieldAidAndSortBranches() throws Exception {
		videos(doc("id", "v1", "region", "内地", "source", "F", "publishTime", 1),
				doc("id", "v2", "region", "内地", "source", "F", "publishTime", 3),
				doc("id", "v3", "region", "内地", "source", "T", "publishTime", 2),
				doc("id", "v4", "region", "香港", "source", "F", "publishTime", 4));
		// keys of 全部 are ignored; default order is newest first
		assertEquals(Arrays.asList("v2", "v3", "v1"), ids(server.query(
				new String[] { "region", "type" }, new String[] { "内地", "全部" },
				0, 10, null, null, false, null, "All", null, null)));
		// Source F with ascending publishTime gives v1(1) then v2(3). v3 is source T and v4 is
		// from another region. Without a sort, the call above expects newest first: v2(3), v3(2),
		// v1(1).
		assertEquals(Arrays.asList("v1", "v2"), ids(server.query(
				new String[] { "region" }, new String[] { "内地" }, 0, 10,
				new String[] { "publishTime" }, new Boolean[] { true }, false,
				null, "F", null, null)));
		// zero-based page
		assertEquals(Arrays.asList("v3"), ids(server.query(
				new String[] { "region" }, new String[] { "内地" }, 1, 1, null,
				null, false, null, "All", null, null)));
		// The tenth argument narrows to one id. v4 is found under "All" but not under source T,
		// since v4 is F, so the id and the source filter combine.
		assertEquals(Arrays.asList("v4"), ids(server.query(null, null, 0, 10,
				null, null, false, null, "All", "v4", null)));
		assertEquals(0, server.query(null, null, 0, 10, null, null, false,
				null, "T", "v4", null).getResponse().getResults().getNumFound());
	}

	@Test
	public void t9SearchesPinyinAndStrokeIndexes() throws Exception {
		videos(doc("id", "v1", "title", "鬼吹灯", "title_t9pinyin", "gcd", "title_t9bihua", "35412", "title_i", 2, "source", "F"),
				doc("id", "v2", "title", "古城", "title_t9pinyin", "gc", "title_t9bihua", "1224", "title_i", 1, "source", "T"));
		// With mode "0", the upper-case key "GC" still matches the pinyin values gc and gcd. The
		// expected order v2, v1 follows their title_i values 1 and 2.
		assertEquals(Arrays.asList("v2", "v1"), ids(server.query(null, null,
				0, 10, null, null, false, "GC", "All", null, "0")));
		// With mode "1", the same key plus source F keeps only v1, because v2 is source T.
		assertEquals(Arrays.asList("v1"), ids(server.query(null, null, 0, 10,
				null, null, false, "gc", "F", null, "1")));
		// Mode "2" matches "354" against the stroke field: v1's 35412 begins with it, and v2's
		// 1224 does not.
		assertEquals(Arrays.asList("v1"), ids(server.query(null, null, 0, 10,
				null, null, false, "354", "All", null, "2")));
	}

	@Test
	public void starListsHottestPeopleFirst() throws Exception {
		server.addPeopleDoc(docs(doc("id", "p1", "name", "张艺谋", "Ranking_l", 20),
				doc("id", "p2", "name", "巩俐", "Ranking_l", 3),
				doc("id", "p3", "name", "张曼玉", "Ranking_l", 10)));
		// Ranking_l ascending puts p2(3) and p3(10) on page 0 of size 2. p1(20) comes after, and
		// the total still counts all three.
		IQueryResponse r = server.star(0, 2, null, null);
		assertEquals(Arrays.asList("p2", "p3"), ids(r));
		assertEquals(3, r.getTotal());
		assertEquals(Arrays.asList("p1"), ids(server.star(0, 10,
				new String[] { "name" }, new String[] { "张艺谋" })));
	}

	@Test
	public void peopleFindsVideosByDirectorOrActor() throws Exception {
		videos(doc("id", "v1", "director", "张艺谋", "source", "F"),
				doc("id", "v2", "actor", "张艺谋", "source", "T"),
				doc("id", "v3", "actor", "巩俐", "source", "F"));
		// A name found as either director (v1) or actor (v2) matches, and v3 does not. Only v1 is
		// source F, so film_total is 1.
		IQueryResponse all = server.people(0, 10, "All", "张艺谋");
		assertEquals(Arrays.asList("v1", "v2"), sorted(ids(all)));
		assertEquals(1, all.getFilm_total());
		assertEquals(2, all.getTotal());
		// Source T keeps only v2, the match that is a tv source.
		assertEquals(Arrays.asList("v2"), ids(server.people(0, 10, "T", "张艺谋")));
		// zero-based page
		assertEquals(ids(all).subList(1, 2), ids(server.people(1, 1, "All", "张艺谋")));
		// A quoted name finds the same two videos.
		assertEquals(ids(all), sorted(ids(server.people(0, 10, "All", "'张艺谋'"))));
	}

	@Test
	public void channelFiltersByKeySourceAndWebsiteInTheAskedOrder() throws Exception {
		videos(doc("id", "v1", "region", "内地", "source", "F", "playList", "youku", "playCount", 5),
				doc("id", "v2", "region", "内地", "source", "F", "playList", "youku", "playCount", 9),
				doc("id", "v3", "region", "内地", "source", "F", "playList", "qq", "playCount", 7),
				doc("id", "v4", "region", "香港", "source", "F", "playList", "youku", "playCount", 8),
				doc("id", "v5", "region", "内地", "source", "T", "playList", "youku", "playCount", 6));
		// Region 内地, source F and website youku leave v1 and v2. playCount descending puts v2(9)
		// before v1(5). v3 is on qq, v4 is in another region and v5 is source T.
		IQueryResponse r = server.channel(new String[] { "region" },
				new String[] { "内地" }, 0, 10, new String[] { "playCount" },
				new Boolean[] { false }, true, "F", "youku");
		assertEquals(Arrays.asList("v2", "v1"), ids(r));
		assertEquals(2, r.getFilm_total());
		// With both filters at "All" and ascending playCount, the order is v1(5), v5(6), v3(7),
		// v2(9). Page 1 of size 1 below is zero-based, so it holds v5.
		assertEquals(Arrays.asList("v1", "v5", "v3", "v2"), ids(server.channel(
				new String[] { "region" }, new String[] { "内地" }, 0, 10,
				new String[] { "playCount" }, new Boolean[] { true }, false,
				"All", "All")));
		assertEquals(Arrays.asList("v5"), ids(server.channel(
				new String[] { "region" }, new String[] { "内地" }, 1, 1,
				new String[] { "playCount" }, new Boolean[] { true }, false,
				"All", "All")));
		// no key and every source: the website alone filters
		assertEquals(Arrays.asList("v1", "v5", "v4", "v2"), ids(server.channel(
				new String[] { "region" }, new String[] { "全部" }, 0, 10,
				new String[] { "playCount" }, new Boolean[] { true }, false,
				"All", "youku")));
		// no filter at all lists every video
		assertEquals(Arrays.asList("v1", "v5", "v3", "v4", "v2"), ids(server.channel(
				new String[] { "region" }, new String[] { "全部" }, 0, 10,
				new String[] { "playCount" }, new Boolean[] { true }, false,
				"All", "All")));
		// The test expects null when keys and values differ in length. Here there is one key and
		// no value, and below there is one sort field and no order.
		assertNull(server.channel(new String[] { "region" }, new String[0], 0,
				10, new String[0], new Boolean[0], false, "All", "All"));
		assertNull(server.channel(new String[0], new String[0], 0, 10,
				new String[] { "playCount" }, new Boolean[0], false, "All", "All"));
	}

	@Test
	public void childTechFindsChildrensVideosByTypeOrTag() throws Exception {
		videos(doc("id", "v1", "ageSeg", "学龄前", "source", "F", "type", "动画", "publishTime", 1),
				doc("id", "v2", "ageSeg", "小学", "source", "T", "additionTag", "动画", "publishTime", 2),
				doc("id", "v3", "ageSeg", "小学", "source", "T", "type", "益智", "publishTime", 3),
				doc("id", "v4", "source", "F", "type", "动画", "publishTime", 4));
		// v1 matches on type and v2 on additionTag. v4 has the type but no ageSeg and is left out,
		// and v3 has another type. publishTime descending then gives v2(2) before v1(1), and each
		// source adds one to its own total.
		IQueryResponse r = server.childTech(new String[] { "type" },
				new String[] { "动画" }, 0, 10, new String[] { "publishTime" },
				new Boolean[] { false }, false, "All");
		assertEquals(Arrays.asList("v2", "v1"), ids(r));
		assertEquals(1, r.getFilm_total());
		assertEquals(1, r.getTv_total());
		// As with channel, mismatched key/value or field/order lengths give null.
		assertNull(server.childTech(new String[] { "type" }, new String[0], 0,
				10, new String[0], new Boolean[0], false, "All"));
		assertNull(server.childTech(new String[0], new String[0], 0, 10,
				new String[] { "publishTime" }, new Boolean[0], false, "All"));
	}

	@Test
	public void lookUpByIdsReadsMAsFilmAndEAsArts() throws Exception {
		videos(doc("id", "v1", "source", "F"), doc("id", "v2", "source", "A"),
				doc("id", "v3", "source", "F"), doc("id", "tv:4", "source", "F"));
		// Ids pair with type letters by position. M takes v1 (source F) and E takes v2 (source A).
		// The next call shows that an id with a colon is still found.
		assertEquals(Arrays.asList("v1", "v2"), sorted(ids(server.query(
				new String[] { "v1", "v2" }, new String[] { "M", "E" }))));
		assertEquals(Arrays.asList("tv:4"), ids(server.query(
				new String[] { "tv:4" }, new String[] { "M" })));
		// With one type for all the ids, only the ids whose source fits that type come back: M
		// gives v1 and E gives v2.
		assertEquals(Arrays.asList("v1"), ids(server.query(
				new String[] { "v1", "v2" }, "M")));
		assertEquals(Arrays.asList("v2"), ids(server.query(
				new String[] { "v1", "v2" }, "E")));
		// A raw SolrQuery goes straight to the video core.
		assertEquals(Arrays.asList("v3"), ids(server.query(
				new SolrQuery("id:v3")).getResults()));
	}

	@Test
	public void getByQueryStringReturnsAtMostCountNewestFirst() throws Exception {
		videos(doc("id", "v1", "publishTime", 1), doc("id", "v2", "publishTime", 3),
				doc("id", "v3", "publishTime", 2));
		// At most two documents, newest publishTime first: v2(3), v3(2). v1(1) falls off.
		assertEquals(Arrays.asList("v2", "v3"),
				ids(server.getByQueryString("*:*", 2)));
	}

	@Test
	public void deletesRemoveExactlyWhatTheyNameInTheirOwnCore() throws Exception {
		videos(doc("id", "v1"), doc("id", "v2"), doc("id", "v3"), doc("id", "v4"));
		server.addPeopleDoc(docs(doc("id", "v1"), doc("id", "p2")));
		// deleteById works on the video core only, so the actor core keeps its own v1.
		server.deleteById("v1");
		assertEquals(3, count("video", "*:*"));
		assertEquals(1, count("actor", "id:v1"));
		server.deleteByIds(Arrays.asList("v2", "v3"));
		assertEquals(1, count("video", "id:v4"));
		server.deleteByQuery("id:v4");
		assertEquals(0, count("video", "*:*"));
		// deleteByQueryPeople works on the actor core: p2 goes and v1 stays.
		server.deleteByQueryPeople("id:p2");
		assertEquals(1, count("actor", "*:*"));
	}

	@Test
	public void liveGroupsByTheCallersFieldOnOneBasedPages() throws Exception {
		add("live", doc("id", "l1", "L_channel_s", "中央一台", "L_title", "新闻联播", "L_times", 20),
				doc("id", "l2", "L_channel_s", "中央一台", "L_title", "焦点访谈", "L_times", 10),
				doc("id", "l3", "L_channel_s", "中央五台", "L_title", "体育新闻", "L_times", 30));
		// The live documents are grouped on L_channel_s. The two channels give two groups, and
		// pages start at 1.
		QueryResponse r = server.getLivByQueryString(true, "L_channel_s", "1",
				"*:*", 1, 10);
		List<Group> groups = r.getGroupResponse().getValues().get(0).getValues();
		assertEquals(2, groups.size());
		// The first group's result holds only l2, whose L_times of 10 is below l1's 20.
		assertEquals(Arrays.asList("l2"), ids(groups.get(0).getResult()));
		// Page 2 of size 1 is the second group, holding l3.
		assertEquals(Arrays.asList("l3"), ids(server.getLivByQueryString(
				true, "L_channel_s", "1", "*:*", 2, 1).getGroupResponse()
				.getValues().get(0).getValues().get(0).getResult()));
		// The title query reaches the live core and matches only l3.
		assertEquals(Arrays.asList("l3"), ids(server
				.getLiveKankeIDByQueryString("L_title:体育", 1, 10).getResults()));
	}

	@Test
	public void publicListFindsByTitleOrAliasAndColumnType() throws Exception {
		add("public", doc("id", "p1", "S_title", "新闻联播", "S_columnType", "news"),
				doc("id", "p2", "S_title", "晚间新闻", "S_alias", "新闻联播", "S_columnType", "show"),
				doc("id", "p3", "S_title", "天气预报", "S_columnType", "news"));
		add("publicEx", doc("id", "p1", "S_extra", "x"));
		// The keyword matches S_title (p1) or S_alias (p2). A null column type applies no filter.
		assertEquals(Arrays.asList("p1", "p2"), sorted(ids(server
				.getPublicVoList("新闻联播", null, 1, 10).getResults())));
		// Column type news drops p2, which is a show.
		assertEquals(Arrays.asList("p1"), ids(server.getPublicVoList(
				"新闻联播", "news", 1, 10).getResults()));
		assertEquals(Arrays.asList("p3"), ids(server.getPublicVoList(
				"天气", "news", 1, 10).getResults()));
		// An empty column type also means no filter. Page 2 of size 1 holds one of the matches.
		assertEquals(1, server.getPublicVoList("新闻", "", 2, 1).getResults().size());
		assertEquals(Arrays.asList("p1"), ids(server.getPublicVoList(
				"'新闻联播'", "news", 1, 10).getResults()));
		// Reads the publicEx core by id.
		assertEquals(Arrays.asList("p1"), ids(server.getPublicExList(
				"p1").getResults()));
	}

	@Test
	public void allVideoFindsByTitleTypeAndId() throws Exception {
		add("allvideo", doc("id", "documentary25052", "title", "舌尖上的中国", "videoType", "documentary"),
				doc("id", "film1", "title", "鬼吹灯之寻龙诀", "videoType", "film"),
				doc("id", "tv1", "mutiTitle", "鬼吹灯", "videoType", "tv"));
		// The keyword matches title (film1) or mutiTitle (tv1). A null or empty videoType leaves
		// all matches in.
		assertEquals(Arrays.asList("film1", "tv1"), sorted(ids(server
				.getAllVideoList("鬼吹灯", null, 1, 10).getResults())));
		assertEquals(Arrays.asList("tv1"), ids(server.getAllVideoList(
				"鬼吹灯", "tv", 1, 10).getResults()));
		assertEquals(1, server.getAllVideoList("中国", "", 1, 10).getResults().size());
		assertEquals(Arrays.asList("tv1"), ids(server.getAllVideoList(
				"'鬼吹灯'", "tv", 1, 10).getResults()));
		// Lookup by exact id with one-based pages. Page 2 of size 1 is empty, since only one
		// document matches.
		assertEquals(Arrays.asList("documentary25052"), ids(server
				.getAllVideoById("documentary25052", 1, 1).getResults()));
		assertEquals(0, server.getAllVideoById("documentary25052", 2, 1)
				.getResults().size());
	}
}
