package com.ralrono.rest.data;

import com.ralrono.dataservice.query.Query;

import java.util.Map;

/**
 * A change applied by WRS to every entity of a class that the query selects: the properties to set.
 */
public class BatchUpdate {

	private Query query;
	private Map<String, Object> properties;

	public BatchUpdate(Query query, Map<String, Object> properties) {
		this.query = query;
		this.properties = properties;
	}

	public Query getQuery() {
		return query;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
