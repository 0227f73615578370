/*
 * Pairs a property name with an error description; the subclasses fill in both fields in their
 * constructors, and ValidationResult groups the instances by property.
 */
package com.ralrono.rest.data.validation;

public class ValidationError {

	private String propertyName;
	private String errorDescription;
	
	public String getPropertyName() {
		return propertyName;
	}
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
	public String getErrorDescription() {
		return errorDescription;
	}
	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
}
