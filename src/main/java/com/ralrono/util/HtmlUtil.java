package com.ralrono.util;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Turns the HTML character entities of a page into the characters they stand for.
 */
public final class HtmlUtil {

	private HtmlUtil() {}

	public static String unescape(String html) {
		return StringEscapeUtils.unescapeHtml4(html);
	}
}
