/*
 * Adapts the IDE console log to the broker agent's ConsoleLogger interface, passing each message
 * on at the same level.
 */
package com.talnolio.javarebel.idea.plugin.broker;

import com.talnolio.broker.agent.log.ConsoleLogger;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class IdeConsoleLoggerBridge implements ConsoleLogger {

  private final ConsoleLog ideConsoleLog;

  public IdeConsoleLoggerBridge(ConsoleLog ideConsoleLog) {
    this.ideConsoleLog = ideConsoleLog;
  }

  @Override
  public void info(String msg) {
    ideConsoleLog.info(msg);
  }

  @Override
  public void warn(String msg) {
    ideConsoleLog.warn(msg);
  }

  @Override
  public void error(String msg, Throwable t) {
    // Only the throwable's message is appended after a space, so "Connect failed" with "timeout"
    // becomes "Connect failed timeout"; the stack trace is not passed on.
    if (t != null) {
      ideConsoleLog.error(msg + " " + t.getMessage());
    } else {
      ideConsoleLog.error(msg);
    }
  }
}
