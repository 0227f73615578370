package com.ralrono.util;

/**
 * The URI of an entity of a class with a given id.
 */
public final class RdfUrlUtil {

	private RdfUrlUtil() {}

	public static String createURI(String klass, String id) {
		return new RdfUriBuilder(klass, id).getUri();
	}
}
