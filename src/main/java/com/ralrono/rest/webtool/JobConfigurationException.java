/*
 * Checked exception offering the four usual constructors, which carry only a message, a cause,
 * both or neither.
 */
package com.ralrono.rest.webtool;

public class JobConfigurationException extends Exception {

    private static final long serialVersionUID = -2491914137232871050L;

    public JobConfigurationException() {
    }

    public JobConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobConfigurationException(String message) {
        super(message);
    }

    public JobConfigurationException(Throwable cause) {
        super(cause);
    }

}
