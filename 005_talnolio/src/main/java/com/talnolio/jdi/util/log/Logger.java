package com.talnolio.jdi.util.log;

import com.talnolio.jdi.util.Configuration;

/**
 * The debugger integration's log, on when the configuration enables it.
 */
public class Logger {

  private final java.util.logging.Logger delegate;

  private Logger(String name) {
    // For example, getLogger("vm") logs under "rebel.jdi.vm".
    this.delegate = java.util.logging.Logger.getLogger("rebel.jdi." + name);
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }

  /**
   * log() does not check this flag, so callers ask isEnabled first.
   */
  public boolean isEnabled() {
    Configuration configuration = Configuration.getInstance();
    return configuration != null && configuration.isLoggingEnabled();
  }

  public void log(String message) {
    delegate.info(message);
  }
}
