/*
 * Binds a bundled SLF4J Logger to one fixed level behind a single log(message, args) call. Callers
 * can then choose trace or info once and log through the returned object later.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;

public abstract class LoggingFunction {
  final Logger log;

  public LoggingFunction(Logger log) {
    this.log = log;
  }

  public abstract void log(String message, Object... objects);

  public static LoggingFunction trace(final Logger log) {
    return new LoggingFunction(log) {
      @Override
      public void log(String message, Object... objects) {
        this.log.trace(message, objects);
      }
    };
  }

  public static LoggingFunction info(final Logger log) {
    return new LoggingFunction(log) {
      @Override
      public void log(String message, Object... objects) {
        this.log.info(message, objects);
      }
    };
  }
}
