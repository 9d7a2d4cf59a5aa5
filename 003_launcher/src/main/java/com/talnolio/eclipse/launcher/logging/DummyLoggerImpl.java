package com.talnolio.eclipse.launcher.logging;

/**
 * {@link Logger} that writes nothing; handed out when the log file can't be set up.
 */
public class DummyLoggerImpl implements Logger {

  /**
   * Every method ignores its arguments. Callers still pay for building them, such as concatenated
   * messages, but nothing is formatted or written.
   */
  @Override
  public void trace(String msg, Object... args) {
  }

  @Override
  public void trace(String msg, Throwable t) {
  }

  @Override
  public void debug(Throwable t) {
  }

  @Override
  public void debug(String msg, Throwable t) {
  }

  @Override
  public void debug(String msg, Object... args) {
  }

  @Override
  public void info(String msg, Object... args) {
  }

  @Override
  public void warn(String msg, Object... args) {
  }

  @Override
  public void warn(Throwable t) {
  }

  @Override
  public void warn(String msg, Throwable t) {
  }

  @Override
  public void error(String msg, Object... args) {
  }

  @Override
  public void error(String msg, Throwable t) {
  }

  @Override
  public void error(Throwable t) {
  }
}
