/*
 * Read-only view of one log record passed to Logger.log.
 */
package com.talnolio.xrebel.sdk;

public interface LogEvent {
  String getMessage();
  Object[] getParameters();
  Throwable getException();
  int getLevel();
  boolean shouldLogStacktrace();
}
