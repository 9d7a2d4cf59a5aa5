/*
 * Declares the logging calls the launcher uses, at five levels from trace to error. Each level
 * takes a message with extra arguments, a message with a throwable, or a throwable alone, though
 * not every level has all three forms.
 */
package com.talnolio.eclipse.launcher.logging;

public interface Logger {

  public void trace(String msg, Object... args);

  public void trace(String msg, Throwable t);

  public void debug(Throwable t);

  public void debug(String msg, Throwable t);

  public void debug(String msg, Object... args);

  public void info(String msg, Object... args);

  public void warn(String msg, Object... args);

  public void warn(Throwable t);

  public void warn(String msg, Throwable t);

  public void error(String msg, Object... args);

  public void error(String msg, Throwable t);

  public void error(Throwable t);
}
