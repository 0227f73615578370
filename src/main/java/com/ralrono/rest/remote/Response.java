/*
 * Holds the result of one remote call as the executeMethod variants fill it: status, decoded body,
 * charset, and any server error mapped to a WhereoilException.
 */
package com.ralrono.rest.remote;

import com.ralrono.rest.exception.WhereoilException;

import org.apache.http.HttpStatus;

public class Response {
    /**
     * Only setResponseCode keeps this in step with isSuccess; code that assigns responseCode
     * directly must set it too.
     */
    public boolean success;
    public int responseCode;
    public String errorMessage = "";
    public String responseContent = "";

    /**
     * Used to decode the body when the server sends no Content-Encoding value.
     */
    public String encoding = "UTF-8";

    public WhereoilException exception;

    public boolean isSuccess() {
        // Only status 200 counts as success.
        return responseCode == HttpStatus.SC_OK;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Response setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        this.success = this.isSuccess();
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Response setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public String getResponseContent() {
        return responseContent;
    }

    public Response setResponseContent(String responseContent) {
        this.responseContent = responseContent;
        return this;
    }

    public String getEncoding() {
        return encoding;
    }

    public Response setEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    public WhereoilException getException() {
        return exception;
    }

    public Response setException(WhereoilException exception) {
        this.exception = exception;
        // Copies the exception's message into errorMessage; a null argument throws
        // NullPointerException here.
        this.errorMessage = exception.getMessage();
        return this;
    }
}
