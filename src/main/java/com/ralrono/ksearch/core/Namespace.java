/*
 * Holder of a namespace's name, labels and classes. The labels map is final and live, while the
 * class set can be replaced wholesale.
 */
package com.ralrono.ksearch.core;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A schema namespace (store): its name, labels by language and classes.
 */
public class Namespace {

	private String name;
	private final Map<String, String> labels = new LinkedHashMap<>();
	/**
	 * MetaClass does not override equals, so this set drops only the very same instance, not
	 * classes with equal names.
	 */
	private Set<MetaClass> classes = new LinkedHashSet<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String lang, String text) {
		labels.put(lang, text);
	}

	public Map<String, String> getLabels() {
		return labels;
	}

	public Set<MetaClass> getClasses() {
		return classes;
	}

	public void setClasses(Set<MetaClass> classes) {
		// Stores the given set itself, so later changes to it show here.
		this.classes = classes;
	}
}
