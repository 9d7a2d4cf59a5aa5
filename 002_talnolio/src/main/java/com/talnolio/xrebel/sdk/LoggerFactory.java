package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.logging.RebelLogger;

/**
 * Hands out the agent's loggers. A logger may be created before the log is initialized; its
 * messages are kept and written once it is.
 */
public final class LoggerFactory {

  /**
   * ROOT is shared, while every getLogger call returns a new wrapper, even for the same name.
   */
  private static final Logger ROOT = new SDKLoggerImpl();

  private LoggerFactory() {
  }

  public static Logger getLogger(String name) {
    return new SDKLoggerImpl(RebelLogger.create(name));
  }

  /**
   * The logger without a name.
   */
  public static Logger getInstance() {
    return ROOT;
  }
}
