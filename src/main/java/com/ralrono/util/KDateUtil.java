package com.ralrono.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates in the RDF date-time form (ISO 8601 with milliseconds and offset) and the other forms the
 * data sources use. parseDate reads what formatRdfDateTime writes.
 */
public final class KDateUtil {

	private static final String RDF_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	/** Tried in this order; a form without an offset is read in the given time zone. */
	private static final String[] PATTERNS = {RDF_DATE_TIME, "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd.MM.yyyy HH:mm", "dd.MM.yyyy"};

	private KDateUtil() {}

	public static String formatRdfDateTime(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(RDF_DATE_TIME);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static Date parseDate(String text) throws ParseException {
		return parseDate(text, TimeZone.getTimeZone("UTC"));
	}

	public static Date parseDate(String text, TimeZone timeZone) throws ParseException {
		String s = text == null ? "" : text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			format.setTimeZone(timeZone);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			if (date != null && position.getIndex() == s.length()) {
				return date;
			}
		}
		throw new ParseException("Unparseable date: \"" + text + "\"", 0);
	}
}
