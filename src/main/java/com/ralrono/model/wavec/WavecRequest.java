package com.ralrono.model.wavec;

/**
 * A query whose related words the word-vector service is asked for.
 */
public class WavecRequest {

	private String query;
	private int count;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
