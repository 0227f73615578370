package com.ralrono.dataservice.query;

/**
 * A property name with a value, the operand of a Query condition. Its JSON is {name: value}.
 */
public class Property {

	private String name;
	private Object value;

	public Property() {
	}

	public Property(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
