/*
 * A ContentIndexException that also carries an integer code, set at construction and read through
 * getCode; the two constructors differ only in taking a cause.
 */
package com.ralrono.rest.webtool.content.index.impl;

import com.ralrono.rest.webtool.content.index.ContentIndexException;

class NonCriticalException extends ContentIndexException {
  private int code;

  public int getCode() {
    return code;
  }

  public NonCriticalException(int code, String msg) {
    super(msg);
    this.code = code;
  }

  public NonCriticalException(int code, String msg, Throwable cause) {
    super(msg, cause);
    this.code = code;
  }
}
