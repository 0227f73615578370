package com.ralrono.ksearch.core;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ralrono.ksearch.schema.vocabulary.DataType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A property of a MetaClass: its name, labels by language and data type. Its JSON is
 * {name, type (the type's local name), label_xx...}, the form the MetaProperty deserializers read.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class MetaProperty {

	private String name;
	private DataType type;
	private final Map<String, String> labels = new LinkedHashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String lang, String text) {
		labels.put(lang, text);
	}

	public DataType getType() {
		return type;
	}

	public void setType(DataType type) {
		this.type = type;
	}

	/**
	 * Types are compared by local name.
	 */
	public boolean isType(DataType dataType) {
		return type != null && dataType != null && type.getName().equals(dataType.getName());
	}

	@JsonAnyGetter
	private Map<String, Object> json() {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("name", name);
		json.put("type", type == null ? null : type.getName());
		labels.forEach((lang, text) -> json.put("label_" + lang, text));
		return json;
	}

	@Override
	public String toString() {
		return name + " (" + (type == null ? null : type.getName()) + ")";
	}
}
