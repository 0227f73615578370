package com.ralrono.rest.webtool.tool.exceptions;

/**
 * Thrown by a command that stops because its run was interrupted; the run ends INTERRUPTED.
 */
public class InterruptionException extends Exception {
}
