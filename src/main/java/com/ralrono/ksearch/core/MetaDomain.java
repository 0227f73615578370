package com.ralrono.ksearch.core;

import com.ralrono.util.KDateUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One entity of a store: its URI, its class ("prefix:Class"), optional text content and WKT shape,
 * and its properties by name. A property holds a single value or several (List, Set or array).
 * Domains are equal when URI and type are.
 */
public class MetaDomain {

	private String uri;
	private String type;
	private String content;
	private String wktShape;
	private Map<String, Object> properties = new LinkedHashMap<>();

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getWktShape() {
		return wktShape;
	}

	public void setWktShape(String wktShape) {
		this.wktShape = wktShape;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * Sets a single or multi-valued property; a null value is kept as null.
	 */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * The value as text: the first of several values, a date in the RDF date-time form.
	 */
	public String getStringProperty(String name) {
		List<String> values = getMultiStringProperty(name);
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * Every value as text; empty when the property is absent or null.
	 */
	public List<String> getMultiStringProperty(String name) {
		Object value = properties.get(name);
		if (value == null) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<>();
		if (value instanceof Collection) {
			((Collection<?>) value).forEach(v -> result.add(asString(v)));
		} else if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				result.add(asString(Array.get(value, i)));
			}
		} else {
			result.add(asString(value));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public <T> T getTypedProperty(String name) {
		return (T) properties.get(name);
	}

	/**
	 * Marks this domain as the bucket of an aggregation function by using it as the type.
	 */
	public MetaDomain setAggFunc(String aggFunc) {
		this.type = aggFunc;
		return this;
	}

	private static String asString(Object value) {
		if (value == null) {
			return null;
		}
		return value instanceof Date ? KDateUtil.formatRdfDateTime((Date) value) : value.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MetaDomain)) {
			return false;
		}
		MetaDomain other = (MetaDomain) o;
		return Objects.equals(uri, other.uri) && Objects.equals(type, other.type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, type);
	}

	@Override
	public String toString() {
		return "MetaDomain{uri=" + uri + ", type=" + type + ", properties=" + properties + "}";
	}
}
