package com.ralrono.dataservice;

/**
 * The number of entities a search selects in one namespace.
 */
public class TotalCount {

	private String namespace;
	private long count;

	public String getNamespace() {
		return namespace;
	}

	public long getCount() {
		return count;
	}
}
