package com.talnolio.broker.agent.log;

/** Where the broker client writes what the user should see. */
public interface ConsoleLogger {
  /**
   * IdeAgent's builder substitutes an implementation that drops every message when none is given.
   */
  void info(String msg);

  void warn(String msg);

  void error(String msg, Throwable t);
}
