/*
 * Marks a NonCriticalException whose code makes the worker stop instead of retrying.
 */
package com.ralrono.rest.webtool.content.index.impl;

class CriticalException extends NonCriticalException {

	public CriticalException(int code, String message) {
		super(code, message);
	}
	
	public CriticalException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}
}
