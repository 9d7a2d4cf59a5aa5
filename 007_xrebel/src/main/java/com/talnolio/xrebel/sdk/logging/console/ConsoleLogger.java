package com.talnolio.xrebel.sdk.logging.console;

/**
 * Console logger allows to show various messages to the user
 * on "system console" (ie not to the log files).
 */
public abstract class ConsoleLogger {
  
  /**
   * Starts as the silent logger, so callers can log before any real logger is installed; volatile
   * makes a replacement visible to all threads.
   */
  public static volatile ConsoleLogger INSTANCE = SilentConsoleLogger.INSTANCE; 
  
  public static ConsoleLogger getInstance() {
    return INSTANCE;
  }

  public abstract void showInfo(String message, Object... args);
  public abstract void showWarning(String message, Object... args);
  public abstract void showError(String message, Object... args);
}
