package com.talnolio.jdi.util;

/**
 * The IDE's settings for the debugger integration.
 */
public abstract class Configuration {

  /**
   * Volatile so that an instance set on one thread is seen by loggers on others. It is null until
   * set.
   */
  private static volatile Configuration instance;

  public static Configuration getInstance() {
    return instance;
  }

  public static void setInstance(Configuration configuration) {
    instance = configuration;
  }

  /** Which IDE and version, for the log. */
  public abstract String ideIdentification();

  public abstract boolean isLoggingEnabled();
}
