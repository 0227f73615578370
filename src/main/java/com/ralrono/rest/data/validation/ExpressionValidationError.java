/*
 * A ValidationError for a property's validation expression; the one-argument constructor uses the
 * fixed MSG text, and the two-argument constructor takes a custom description.
 */
package com.ralrono.rest.data.validation;

public class ExpressionValidationError extends ValidationError {

	public final static String MSG = "Validation expression error";
	
	public ExpressionValidationError(String propName) {
		setPropertyName(propName);
		setErrorDescription(MSG);
	}
	
	public ExpressionValidationError(String propName, String descr) {
		setPropertyName(propName);
		setErrorDescription(descr);
	}	
}
