/*
 * Collects a class's name, labels, parents and properties. JenaRdfSchemaReader fills one per
 * rdfs:Class. The collections are final and returned live, so callers change them through the
 * getters.
 */
package com.ralrono.ksearch.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class of a schema namespace ("prefix:Class"): labels by language, parent classes and its
 * properties by name. Written and read by the MetaClass (de)serializers.
 */
public class MetaClass {

	private String name;
	private final Map<String, String> labels = new LinkedHashMap<>();
	private final List<String> parents = new ArrayList<>();
	private final Map<String, MetaProperty> properties = new LinkedHashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String lang, String text) {
		// A second label for the same language replaces the first.
		labels.put(lang, text);
	}

	public Map<String, String> getLabels() {
		return labels;
	}

	public void addParentClass(String parent) {
		// Duplicate parents are kept; the list is not deduplicated.
		parents.add(parent);
	}

	public List<String> getParents() {
		return parents;
	}

	public void addProperty(MetaProperty property) {
		// Keyed by the name the property has at this call. A property with the same name replaces
		// the earlier one but keeps its place in the order, and a later setName does not re-key
		// the map.
		properties.put(property.getName(), property);
	}

	public Map<String, MetaProperty> getPropertiesMap() {
		return properties;
	}

	public MetaProperty getMetaProperty(String name) {
		return properties.get(name);
	}

	public Collection<MetaProperty> getMetaProperties() {
		return properties.values();
	}
}
