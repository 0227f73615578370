package com.ralrono.rest.webtool.content.index;

/**
 * Checked exception for invalid indexing configuration and indexing failures. Each constructor
 * passes its message, cause and flags straight to the matching `Exception` constructor.
 */
public class ContentIndexException extends Exception {
  public ContentIndexException() {
  }

  public ContentIndexException(String message) {
    super(message);
  }

  public ContentIndexException(String message, Throwable cause) {
    super(message, cause);
  }

  public ContentIndexException(Throwable cause) {
    super(cause);
  }

  protected ContentIndexException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
