package com.ralrono.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Passwords and "enc:" setting values are kept Base64-encoded; decode gives back the plain text.
 */
public final class EncodingUtil {

	private EncodingUtil() {}

	public static String decode(String encoded) {
		return encoded == null ? null : new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
	}
}
