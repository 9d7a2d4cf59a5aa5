/*
 * Three console message levels, each taking a message and optional format arguments.
 */
package com.talnolio.xrebel.sdk.logging.console;

public interface ConsoleLogger {

  void showInfo(String msg, Object... formatArgs);

  void showWarning(String msg, Object... formatArgs);

  void showError(String msg, Object... formatArgs);

}
