/*
 * A console logger that discards every message. Use the shared INSTANCE, because the constructor
 * is private.
 */
package com.talnolio.xrebel.sdk.logging.console;

public final class SilentConsoleLogger implements ConsoleLogger {

  /**
   * One stateless instance is enough, since no method reads or stores anything.
   */
  public static final SilentConsoleLogger INSTANCE = new SilentConsoleLogger();

  private SilentConsoleLogger() {
  }

  @Override
  public void showInfo(String msg, Object... formatArgs) {
    // nop
  }

  @Override
  public void showWarning(String msg, Object... formatArgs) {
    // nop
  }

  @Override
  public void showError(String msg, Object... formatArgs) {
    // nop
  }
}
