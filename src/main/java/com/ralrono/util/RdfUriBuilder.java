package com.ralrono.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the URI of an entity from its class ("prefix:Class") and id: "prefix_Class_id", with
 * every character that is not a letter, digit, '-' or '_' replaced by '_', so that the URI can
 * stand as one path segment.
 */
public class RdfUriBuilder {

	private final String type;
	private final String id;

	public RdfUriBuilder(String type, String id) {
		this.type = type;
		this.id = id;
	}

	public String getUri() {
		String uri = StringUtils.isEmpty(type) ? id : type + "_" + id;
		return uri.replaceAll("[^A-Za-z0-9_-]", "_");
	}
}
