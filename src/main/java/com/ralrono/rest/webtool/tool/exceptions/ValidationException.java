package com.ralrono.rest.webtool.tool.exceptions;

/**
 * A command or tool property value that can't be taken: missing, malformed or not decodable.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(Throwable cause) {
        super(cause);
    }
}
