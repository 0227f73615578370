package com.ralrono.dataservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of search results: the entities, their total number over all pages, the page length,
 * the scroll id for the next page and other reply parameters (sum_other_doc_count).
 */
public class DefaultQueryResults<T> {

	private List<T> entities = new ArrayList<>();
	private int totalLength;
	private int length;
	private String scrollId;
	private Map<String, Object> params;

	public List<T> getEntities() {
		return entities;
	}

	public int getTotalLength() {
		return totalLength;
	}

	public int getLength() {
		return length;
	}

	public String getScrollId() {
		return scrollId;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
