/*
 * Null-object console logger whose single shared instance, the default held by
 * ConsoleLogger.INSTANCE, accepts every message and argument list and discards them without
 * formatting.
 */
package com.talnolio.xrebel.sdk.logging.console;

public final class SilentConsoleLogger extends ConsoleLogger {
  
  public static final SilentConsoleLogger INSTANCE = new SilentConsoleLogger();
  
  private SilentConsoleLogger() { }
  
  @Override
  public void showInfo(String message, Object... args) {
    // dont log!
  }
  
  @Override
  public void showWarning(String message, Object... args) {
    // dont log!
  }

  @Override
  public void showError(String message, Object... args) {
    // dont log!
  }
}
