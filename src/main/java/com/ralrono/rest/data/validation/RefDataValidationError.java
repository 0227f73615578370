/*
 * A ValidationError for reference data; given only a property name, it uses the fixed MSG text,
 * and otherwise it uses the given message.
 */
package com.ralrono.rest.data.validation;

public class RefDataValidationError extends ValidationError {

	public final static String MSG = "Refererence data error";

	public RefDataValidationError(String propName) {
		setPropertyName(propName);
		setErrorDescription(MSG);
	}
	
	public RefDataValidationError(String propName, String msg) {
		setPropertyName(propName);
		setErrorDescription(msg);
	}		
}
