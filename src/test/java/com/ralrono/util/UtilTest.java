/*
 * Checks small utilities: the date round trip and the date forms parseDate accepts, Base64
 * decoding, building RDF URIs, MetaDomain's typed getters and the relative date syntax.
 */
package com.ralrono.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.ksearch.core.MetaDomain;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void kDateUtilReadsWhatItWritesAndTheSourcesForms() throws Exception {
		Date date = new Date(1_600_000_123_456L);
		// Formatting and parsing back gives an equal Date, so the RDF date-time form keeps the
		// milliseconds (456 here).
		assertEquals(date, KDateUtil.parseDate(KDateUtil.formatRdfDateTime(date)));
		TimeZone utc = TimeZone.getTimeZone("UTC");
		// With an explicit zone, the dotted day-first form and a bare ISO date both read as
		// midnight UTC of the same day.
		assertEquals(KDateUtil.parseDate("2020-03-12T00:00:00Z"), KDateUtil.parseDate("12.03.2020", utc));
		assertEquals(KDateUtil.parseDate("2020-03-12T00:00:00Z"), KDateUtil.parseDate("2020-03-12", utc));
		// Slashes are not an accepted separator, and trailing text after a valid date is rejected
		// rather than ignored.
		assertThrows(ParseException.class, () -> KDateUtil.parseDate("12/03/2020"));
		assertThrows(ParseException.class, () -> KDateUtil.parseDate("2020-03-12 trailing"));
	}

	@Test
	void encodingUtilDecodesBase64AndRejectsOtherText() {
		assertEquals("s3cret", EncodingUtil.decode("czNjcmV0"));
		// The space and the exclamation mark are outside the Base64 alphabet, so decoding throws.
		assertThrows(IllegalArgumentException.class, () -> EncodingUtil.decode("not base64!"));
	}

	@Test
	void rdfUriIsOnePathSegment() {
		String uri = new RdfUriBuilder("wrstools:ToolSchedule", "a/b c").getUri();
		// The colon, the slash and the space each become an underscore, so "wrstools:ToolSchedule"
		// and "a/b c" give wrstools_ToolSchedule_a_b_c.
		assertEquals("wrstools_ToolSchedule_a_b_c", uri);
		// An empty type gives the id alone, with no leading underscore.
		assertEquals("abc", new RdfUriBuilder("", "abc").getUri());
	}

	@Test
	void metaDomainTypedGetters() {
		MetaDomain d = new MetaDomain();
		d.setProperty("single", "x");
		d.setProperty("array", new String[]{"a", "b"});
		d.setProperty("set", Collections.singleton(7));
		d.setProperty("count", 3);
		assertEquals("x", d.getStringProperty("single"));
		assertEquals(Arrays.asList("a", "b"), d.getMultiStringProperty("array"));
		// The single-value getter returns the first element of an array.
		assertEquals("a", d.getStringProperty("array"));
		// Non-string values in a collection are read back as strings: the Integer 7 becomes "7".
		assertEquals(Collections.singletonList("7"), d.getMultiStringProperty("set"));
		assertTrue(d.getMultiStringProperty("absent").isEmpty());
		Integer count = d.getTypedProperty("count");
		assertEquals(3, count);
		assertEquals(null, d.getStringProperty("absent"));
	}

	@Test
	void relativeDates() {
		assertTrue(RelativeDateUtil.isRelativeDate("$today"));
		assertTrue(RelativeDateUtil.isRelativeDate("-3m[-0D]"));
		// A lowercase d is not a relative date, while -1D and -12D are accepted.
		assertFalse(RelativeDateUtil.isRelativeDate("-7d"));
		assertEquals("now-1d/d", RelativeDateUtil.parseRelativeDate("-1D"));
		assertEquals("now-5w/d", RelativeDateUtil.parseRelativeDate("-5w[-0D]"));
		// m comes out as M and D as d: "+3m[-0D]" becomes now+3M/d.
		assertEquals("now+3M/d", RelativeDateUtil.parseRelativeDate("+3m[-0D]"));
		assertEquals("now-12d/d", RelativeDateUtil.parseRelativeDate("-12D"));
	}
}
