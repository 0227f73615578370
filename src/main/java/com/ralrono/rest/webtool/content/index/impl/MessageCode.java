/*
 * Integer status codes read by LoadBalancer's switch: 1 parks a runner, 2 and 3 pause scaling, 4
 * and 111 stop everything, 100 marks completion.
 */
package com.ralrono.rest.webtool.content.index.impl;

class MessageCode {
  public static final int THREAD_STOPPED = 1;
  public static final int TOO_MANY_REQUESTS = 2;
  public static final int IO_EXCEPTION = 3;
  public static final int ERROR_CODE_FROM_SERVER = 4;
  public static final int SOCKET_EXCEPTION = 5;
  public static final int DONE = 100;
  public static final int HALT = 111; // critical error
}
