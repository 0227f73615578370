/*
 * Jackson deserializer that turns a JSON text value into a Date through KDateUtil.
 */
package com.ralrono.rest.utils.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.ralrono.util.KDateUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public class DateDeserializer extends JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		try {
			// Parsing uses the JVM's default time zone, so the same text can give different
			// instants on hosts configured with different zones.
			return KDateUtil.parseDate(p.getText(), TimeZone.getDefault());
		} catch (ParseException e) {
			// The mapping error carries the offending text.
			throw JsonMappingException.from(p, "Date could not be parsed: " + p.getText());
		}
	}
}
