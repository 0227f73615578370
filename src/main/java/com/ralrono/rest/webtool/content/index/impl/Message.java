/*
 * Carries one status report from a ContentIndexExecutor to LoadBalancer: the reporting executor
 * plus a MessageCode value.
 */
package com.ralrono.rest.webtool.content.index.impl;

class Message {
  private ContentIndexExecutor runner;
  private int code;

  public Message(ContentIndexExecutor runner, int code) {
    this.runner = runner;
    this.code = code;
  }

  public ContentIndexExecutor getRunner() {
    return runner;
  }

  public int getCode() {
    return code;
  }
}
