package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Wraps the sending of a report message: it calls {@code next} to send and returns whether the
 * message was delivered.
 */
public interface MessageInterceptor {

  /**
   * Returning without calling next drops the message, and whatever the interceptor returns becomes
   * the result.
   */
  boolean around(ReportMessage message, Sender next);

  interface Sender {
    boolean send(ReportMessage message);
  }
}
