package com.ralrono.rest.data.table;

import java.util.List;

/**
 * The order in which the classes of a namespace are listed.
 */
public class NamespaceOrder {

	private List<String> classes;

	public List<String> getClasses() {
		return classes;
	}

	public void setClasses(List<String> classes) {
		this.classes = classes;
	}
}
