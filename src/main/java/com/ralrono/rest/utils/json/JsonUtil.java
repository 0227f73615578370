/*
 * Static JSON helpers over three shared mappers: mapper for general reads and writes, mapperStrict
 * that rejects unknown properties, and mapper31, whose mix-ins hide some SearchRequest and Query
 * properties for toJson31. Each parse failure is logged with its input and rethrown as a
 * WhereoilException with code JPRS_1, while serialization failures come back wrapped in a
 * RuntimeException. The get*Response helpers read the "result" member of a response object.
 * getObjectResponse and getResponseProperties first slice that member's value out as text.
 */
package com.ralrono.rest.utils.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.rest.exception.WhereoilException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsonUtil {

	private static final Logger LOG = LoggerFactory.getLogger(JsonUtil.class);

	/**
	 * These are empty mix-in targets attached to SearchRequest and Query on mapper31 only, and
	 * their annotations make that mapper ignore the listed properties.
	 */
	@JsonIgnoreProperties({"scroll", "scrollId", "showGeom"})
	static class SearchRequest31 {}

	@JsonIgnoreProperties("ignoreProperties")
	static class Query31 {}

	/**
	 * Lenient mapper: unknown properties are ignored, as configured by RalronoJsonMapper.
	 */
	public static final RalronoJsonMapper mapper = new RalronoJsonMapper();

	/**
	 * The static block below configures this mapper to fail on unknown properties.
	 */
	public static final RalronoJsonMapper mapperStrict = new RalronoJsonMapper();

	public static final RalronoJsonMapper mapper31 = new RalronoJsonMapper();

	static {
		// Mix-ins are registered in the static block so they are in place before the mapper first
		// handles these types.
		mapper31.addMixIn(SearchRequest.class, SearchRequest31.class);
		mapper31.addMixIn(Query.class, Query31.class);
		mapperStrict.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
	}

	private JsonUtil() {}

	@SuppressWarnings("unchecked")
	public static Properties toProperties(String json) throws WhereoilException {
		// Null keys and null values are dropped, and every other value is stored via toString:
		// {"a":1,"b":null,"c":[1,2]} gives a=1 and c=[1, 2].
		Properties result = new Properties();
		try {
			Map<String, ?> props = mapper.readValue(json, new TypeReference<Map<String, ?>>() {});
			for (Map.Entry<String, ?> entry : props.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					result.setProperty(entry.getKey(), entry.getValue().toString());
				}
			}
		} catch (IOException e) {
			throw createException(e, json);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static Properties toProperties(JsonNode json) throws WhereoilException {
		Properties result = new Properties();
		try {
			// treeAsTokens replays the tree as a token stream, so it goes through the same Map
			// conversion as the string variant.
			Map<String, ?> props = mapper.readValue(mapper.treeAsTokens(json), new TypeReference<Map<String, ?>>() {});
			for (Map.Entry<String, ?> entry : props.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					result.setProperty(entry.getKey(), entry.getValue().toString());
				}
			}
		} catch (IOException e) {
			throw createException(e, json.asText());
		}
		return result;
	}

	public static JsonNode toJsonNode(String json) throws WhereoilException {
		try {
			return mapper.readTree(json);
		} catch (IOException e) {
			throw createException(e, json);
		}
	}

	/**
	 * Reads a JSON string literal, so the text "abc" with its quotes yields abc without them.
	 */
	public static String toString(String json) throws WhereoilException {
		try {
			return mapper.readValue(json, String.class);
		} catch (IOException e) {
			throw createException(e, json);
		}
	}

	/**
	 * Wraps the checked WhereoilException in a RuntimeException so callers need not declare it,
	 * and the cause keeps the code.
	 */
	public static String toJson(Object obj) {
		try {
			StringWriter sw = new StringWriter();
			mapper.writeValue(sw, obj);
			return sw.toString();
		} catch (Exception e) {
			throw new RuntimeException(createException(e, obj));
		}
	}

	public static String toJson31(Object obj) {
		try {
			StringWriter sw = new StringWriter();
			mapper31.writeValue(sw, obj);
			return sw.toString();
		} catch (Exception e) {
			throw new RuntimeException(createException(e, obj));
		}
	}

	public static String[] toStringArray(String json) throws WhereoilException {
		try {
			return mapper.readValue(json, String[].class);
		} catch (IOException e) {
			throw createException(e, json);
		}
	}

	public static <T> T toPojo(JsonNode json, Class<T> klass) throws WhereoilException {
		try {
			return mapper.treeToValue(json, klass);
		} catch (IOException e) {
			throw createException(e, json.asText());
		}
	}

	public static <T> T toPojoStrict(String json, Class<T> klass) throws WhereoilException {
		try {
			return mapperStrict.readValue(json, klass);
		} catch (IOException e) {
			throw createException(e, json);
		}
	}

	public static <T> T toPojoStrict(JsonNode json, Class<T> klass) throws WhereoilException {
		try {
			return mapperStrict.treeToValue(json, klass);
		} catch (IOException e) {
			throw createException(e, json.asText());
		}
	}

	public static <T> T toPojo(JsonNode json, TypeReference<T> ref) throws WhereoilException {
		try {
			return mapper.readValue(mapper.treeAsTokens(json), ref);
		} catch (IOException e) {
			throw createException(e, json.asText());
		}
	}

	public static <T> T toPojo(String json, Class<T> klass) throws WhereoilException {
		try {
			return mapper.readValue(json, klass);
		} catch (IOException e) {
			throw createException(e, json);
		}
	}

	public static <T> T toPojo(String json, TypeReference<T> ref) throws WhereoilException {
		try {
			return mapper.readValue(json, ref);
		} catch (IOException e) {
			throw createException(e, json);
		}
	}

	/**
	 * Only a JSON boolean true counts: {"result":true} gives true, while {"result":"true"} or a
	 * missing result gives false.
	 */
	public static boolean getStandardResponseStatus(String json) throws WhereoilException {
		try {
			Map<String, Object> props = mapper.readValue(json, Map.class);
			return Boolean.TRUE.equals(props.get("result"));
		} catch (IOException e) {
			throw createException(e, json);
		}
	}

	/**
	 * The raw Map cast checks nothing, so a non-string result fails with ClassCastException at the
	 * return.
	 */
	public static String getStringResponse(String json) throws WhereoilException {
		try {
			Map<String, String> props = mapper.readValue(json, Map.class);
			return props.get("result");
		} catch (IOException e) {
			throw createException(e, json);
		}
	}
	
	/**
	 * A missing result throws NullPointerException, and longValue truncates fractions, so
	 * {"result":3.9} gives 3.
	 */
	public static long getLongResponse(String json) throws WhereoilException {
		try {
			Map<String, Number> props = mapper.readValue(json, Map.class);
			return props.get("result").longValue();
		} catch (IOException e) {
			throw createException(e, json);
		}
	}
	
	/**
	 * Returns null when result is missing or JSON null.
	 */
	public static String[] getStringArrayResponse(String json) throws WhereoilException {
		try {
			Map<String, List<String>> props = mapper.readValue(json, Map.class);
			List<String> res = props.get("result");
			if (res == null) return null;
			return res.toArray(new String[res.size()]);
		} catch (IOException e) {
			throw createException(e, json);
		}
	}

	public static <T> T getObjectResponse(String json, Class<T> clazz) throws WhereoilException {
		// Slices from after the first colon to before the last brace, so {"result":{"a":1}} yields
		// {"a":1}. This only works when result is the first and only member, because any later
		// member would fall inside the slice.
		String objJson = json.substring(json.indexOf(':') + 1, json.lastIndexOf('}'));
		return toPojo(objJson, clazz);
	}

	public static <T> T getObjectResponse(String json, TypeReference<T> ref) throws WhereoilException {
		String objJson = json.substring(json.indexOf(':') + 1, json.lastIndexOf('}'));
		return toPojo(objJson, ref);
	}

	/**
	 * Uses the same slicing as getObjectResponse, then the flat conversion of toProperties.
	 */
	public static Properties getResponseProperties(String json) throws WhereoilException {
		String objJson = json.substring(json.indexOf(':') + 1, json.lastIndexOf('}'));
		return toProperties(objJson);
	}

	/**
	 * Logs the full input with the cause but gives the caller only a generic message. It returns
	 * rather than throws, so callers write throw createException(...).
	 */
	private static WhereoilException createException(Throwable e, String json) {
		LOG.error("Failed to parse json data: " + json, e);
		return WhereoilException.createException(JsonParseCode.JPRS_1, "Failed to parse json data.");
	}

	/**
	 * Overload resolution picks this one for non-String arguments, as in toJson.
	 */
	private static WhereoilException createException(Throwable e, Object jsonObject) {
		LOG.error("Failed to serialize object: " + jsonObject, e);
		return WhereoilException.createException(JsonParseCode.JPRS_1, "Failed to serialize object to json.");
	}

	/**
	 * getCode returns the constant name, so callers see JPRS_1.
	 */
	private enum JsonParseCode implements WhereoilException.HasCode {

		JPRS_1;

		@Override
		public String getCode() {
			return name();
		}

	}

}
