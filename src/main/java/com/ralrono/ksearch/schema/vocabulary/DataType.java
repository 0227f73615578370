package com.ralrono.ksearch.schema.vocabulary;

/**
 * A data type of a schema property: a local name in a namespace URI (XML Schema or kmeta).
 */
public class DataType {

	private final String name;
	private final String nsUri;

	public DataType(String name, String nsUri) {
		this.name = name;
		this.nsUri = nsUri;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return nsUri + "#" + name;
	}
}
