/*
 * Splits Chinese text into words with IKAnalyzer and keeps each word longer than one character
 * that appears among the map's values. Kept words are joined once each as ";a;b;". A null map or
 * no match gives "".
 */
package com.web.solr.server;

import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class TokenString {
	/**
	* 分词
	* @param str 分词字符串
	* @param map 标签纠正词
	* @return tag 
	* @throws Exception
	*/
	public static String tagAnalyse(String str, Map<String, String> map) throws Exception {
		if (map == null) {
			return "";
		}
		TokenStream ts = null;
		// The leading semicolon lets every kept tag be found as ";tag;" in the duplicate check,
		// and a length of 1 later means nothing was kept.
		StringBuffer buffer = new StringBuffer(";");
		try {

			IKAnalyzer analyzer = new IKAnalyzer();
			Reader r = new StringReader(str);
			ts = analyzer.tokenStream("", r);
			CharTermAttribute ch = ts.addAttribute(CharTermAttribute.class);
			// Lucene requires reset before incrementToken, and end before close.
			ts.reset();
			while (ts.incrementToken()) {
				String tag = ch.toString();
				// 标签长度大于1、在标签纠正词中且不能重复
				if (tag.length() > 1 && map.containsValue(tag)
						&& !buffer.toString().contains(";" + tag + ";")) {
					buffer.append(tag).append(";");

				}
			}
			ts.end();
		} catch (Exception e) {
			throw e;
		} finally {
			if (ts != null) {
				ts.close();
			}
		}

		if (buffer.length() == 1) {
			return "";
		} else {
			return buffer.toString();
		}

	}

	public static void main(String[] args) {
		Map<String, String> map = new HashMap<String, String>();
		String str = "除了给全国各地的美食爱好者带来非凡出众的视觉珍馐盛宴的同时，还全面介绍中国美食的菜系、做法、绝活等。";
		try {
			map.put("美食", "美食");
			System.out.println(TokenString.tagAnalyse(str, map));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
