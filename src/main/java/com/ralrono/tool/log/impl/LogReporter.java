/*
 * Implements the reporter contract by forwarding each call to an SLF4J logger named after the
 * class given to the constructor; trace maps to debug, and status calls prefix a SUCCESS or
 * FAILURE tag before logging at info or error.
 */
package com.ralrono.tool.log.impl;

import com.ralrono.tool.log.Reporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standard log reporter based on a SLF4J logger.
 * 
 */
public class LogReporter implements Reporter {
	private Logger log;

	public LogReporter(Class<?> clazz) {
		log = LoggerFactory.getLogger(clazz);
	}

	@Override
	public void reportError(String message) {
		log.error(message);
	}

	@Override
	public void reportError(String message, Exception e) {
		log.error(message, e);
	}

	@Override
	public void reportWarning(String message) {
		log.warn(message);
	}

	@Override
	public void reportInfo(String message) {
		log.info(message);
	}

	@Override
	public void reportTrace(String message) {
		log.debug(message);
	}

	@Override
	public void reportSuccessStatus(String message) {
		log.info("[SUCCESS] " + message);
	}

	@Override
	public void reportFailureStatus(String message) {
		log.error("[FAILURE] " + message);
	}

	@Override
	public void reportFailureStatus(String message, Exception e) {
		// The exception is passed as SLF4J's last argument, so its stack trace is logged along
		// with the tagged message.
		log.error("[FAILURE] " + message, e);
	}
}
