/*
 * Declares a contract for reporting messages at error, warning, info and trace levels and as
 * success or failure status; error and failure calls may carry an exception.
 */
package com.ralrono.tool.log;

/**
 * Provides levels to report status.
 * 
 */
public interface Reporter {
	public void reportError(String message);

	public void reportError(String message, Exception exception);

	public void reportWarning(String message);

	public void reportInfo(String message);

	public void reportTrace(String message);

	public void reportSuccessStatus(String message);

	public void reportFailureStatus(String message);

	public void reportFailureStatus(String message, Exception exception);
}
