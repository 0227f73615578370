package com.ralrono.model.wavec;

import java.util.List;

/**
 * The words related to the query of a WavecRequest.
 */
public class WavecResponse {

	private List<String> words;

	public List<String> getWords() {
		return words;
	}
}
