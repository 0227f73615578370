package com.ralrono.model.anzyz;

import java.util.List;

/**
 * The topics found in the text of an AnzyzTopicRequest.
 */
public class AnzyzTopicResponse {

	private List<String> topics;

	public List<String> getTopics() {
		return topics;
	}
}
