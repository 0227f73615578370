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

	public int getCount() {
		return count;
	}
}
