/*
 * Collects validation errors grouped by property name. addError creates the map and each
 * property's list on first use.
 */
package com.ralrono.rest.data.validation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ValidationResult {

	private Map<String, List<ValidationError>> errors;

	public Map<String, List<ValidationError>> getErrors() {
		return errors;
	}

	public void setErrors(Map<String, List<ValidationError>> errors) {
		this.errors = errors;
	}
	
	/**
	 * Synchronized so that concurrent callers cannot both create the map or a list at once;
	 * getErrors and setErrors are not synchronized.
	 */
	public synchronized void addError(String propName, ValidationError error) {
		
		// errors stays null until the first error, so getErrors returns null when nothing was
		// added; LinkedHashMap keeps the properties in the order their first error arrived.
		if(errors == null) {
			errors = new LinkedHashMap<String, List<ValidationError>>();
		}

		List<ValidationError> propErrors = errors.get(propName);
		if(propErrors == null) {
			propErrors = new ArrayList<ValidationError>();
			errors.put(propName, propErrors);
		}
		
		propErrors.add(error);
	}
}
