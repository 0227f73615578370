/*
 * Checked exception that carries a string code beside the usual message and cause, with static
 * factories that take the code from any HasCode value.
 */
package com.ralrono.rest.exception;

public class WhereoilException extends Exception {
	private String code;

	/**
	 * Leaves code null.
	 */
	public WhereoilException() {
		super();
	}
	
	public WhereoilException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public WhereoilException(String code, String message) {
		super(message);
		this.code = code;
	}
	
	/**
	 * Reuses the cause's message, so a null cause throws NullPointerException here and a cause
	 * without a message yields a null message.
	 */
	public WhereoilException(String code, Throwable cause) {
		super(cause.getMessage(), cause);
		this.code = code;
	}
	
	public WhereoilException(String code) {
		super();
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}
	
	/**
	 * Only getCode is read from the argument, and nothing else about it is kept.
	 */
	public static <T extends HasCode> WhereoilException createException(T codes) {
		return new WhereoilException(codes.getCode());
	}
	
	public static <T extends HasCode> WhereoilException createException(T codes, Throwable e) {
		return new WhereoilException(codes.getCode(), e);
	}
	
	public static <T extends HasCode> WhereoilException createException(T codes, String message) {
		return new WhereoilException(codes.getCode(), message);
	}
	
	public static <T extends HasCode> WhereoilException createException(T codes, String message, Throwable e) {
		return new WhereoilException(codes.getCode(), message, e);
	}
	
	public static interface HasCode {
		public abstract String getCode();
	}
}
