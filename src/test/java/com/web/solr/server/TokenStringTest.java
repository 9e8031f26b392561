/*
 * Checks TokenString.tagAnalyse, which the tests expect to return each map value found in the
 * text, wrapped in semicolons. It returns "" when nothing is found or when the map is null.
 */
package com.web.solr.server;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TokenStringTest {

	private static Map<String, String> map(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	public void tagAnalyseFindsTheMapsTagsInTheText() throws Exception {
		assertEquals(";美食;", TokenString.tagAnalyse(
				"还全面介绍中国美食的菜系、做法、绝活等。", map("美食", "美食")));
	}

	@Test
	public void tagAnalyseKeepsEachTagOnceAndOnlyLongTagsAmongTheValues() throws Exception {
		String text = "中国美食的菜系，美食爱好者的电影";
		// Values are what get matched, not keys. 美食 occurs twice but appears once, 菜谱 is not in
		// the text, and the one-character 的 is dropped although it occurs.
		assertEquals(";美食;电影;", TokenString.tagAnalyse(text,
				map("美食", "美食", "film", "电影", "菜系", "菜谱", "x", "的")));
		assertEquals("", TokenString.tagAnalyse(text, map("美食", "美味")));
		assertEquals("", TokenString.tagAnalyse(text, null));
	}
}
