/*
 * Serializable holder that pairs a SolrJ QueryResponse with a hit total and six per-category
 * counts, each set by callers. getTotal fills total from the category counts only while it is
 * still zero.
 */
package com.web.solr.server;

import java.io.Serializable;

import org.apache.solr.client.solrj.response.QueryResponse;

public class IQueryResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private QueryResponse response;

	/**
	 * 搜索总数
	 */
	private int total;

	/**
	 * 电影总数
	 */
	private int film_total;

	/**
	 * 电视剧总数
	 */
	private int tv_total;

	/**
	 * 综艺总数
	 */
	private int arts_total;

	/**
	 * 动漫总数
	 */
	private int anime_total;

	/**
	 * 纪录片总数
	 */
	private int doc_total;

	/**
	 * 其他总数
	 */
	private int other_total;

	public int getOther_total() {
		return other_total;
	}

	public void setOther_total(int other_total) {
		this.other_total = other_total;
	}

	public QueryResponse getResponse() {
		return response;
	}

	public void setResponse(QueryResponse response) {
		this.response = response;
	}

	public int getFilm_total() {
		return film_total;
	}

	public void setFilm_total(int film_total) {
		this.film_total = film_total;
	}

	/**
	 * Lazily sums the categories and caches the sum: film 3 and tv 2 give 5. A nonzero value from
	 * setTotal or from an earlier call wins, so category changes made after that are not
	 * reflected.
	 */
	public int getTotal() {
		if (total == 0) {
			total = film_total + tv_total + arts_total + anime_total + doc_total + other_total;
		}
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getTv_total() {
		return tv_total;
	}

	public void setTv_total(int tv_total) {
		this.tv_total = tv_total;
	}

	public int getArts_total() {
		return arts_total;
	}

	public void setArts_total(int arts_total) {
		this.arts_total = arts_total;
	}

	public int getAnime_total() {
		return anime_total;
	}

	public void setAnime_total(int anime_total) {
		this.anime_total = anime_total;
	}

	public int getDoc_total() {
		return doc_total;
	}

	public void setDoc_total(int doc_total) {
		this.doc_total = doc_total;
	}

}
