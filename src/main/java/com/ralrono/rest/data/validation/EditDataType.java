/*
 * Lists the four kinds of edit data that PropertyEditSettings can carry.
 */
package com.ralrono.rest.data.validation;

public enum EditDataType {

	COMMA_SEPARATED,
	LDAP,
	REFERENCE_TYPE,
	ADVANCED_REFERENCE_TYPE
}
