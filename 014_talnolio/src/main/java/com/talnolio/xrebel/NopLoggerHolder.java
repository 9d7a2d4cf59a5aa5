/*
 * Logger that prints every call instead of discarding it, writing one line prefixed with the level
 * name to the streams of a LoggingStreams: error lines go to stdErr, and warn, info, debug and
 * trace lines to stdOut. Placeholder overloads fill {} through MessageFormatter, and
 * MarkerIgnoringBase routes the Marker overloads to these methods with the marker dropped. Every
 * isXxxEnabled check returns true.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.MarkerIgnoringBase;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.MessageFormatter;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;

public class NopLoggerHolder extends MarkerIgnoringBase {
  /**
   * Shared instance over LoggingStreams.createDefault(), created when this class initializes;
   * other instances can wrap any streams.
   */
  public static final Logger DEFAULT = new NopLoggerHolder(LoggingStreams.createDefault());

  private final LoggingStreams streams;

  /**
   * The streams argument is not checked; a null value surfaces as NullPointerException on the
   * first log call.
   */
  public NopLoggerHolder(LoggingStreams streams) {
    this.streams = streams;
  }

  @Override
  public void error(String arg) {
    streams.stdErr.println("ERROR: " + arg);
  }

  @Override
  public void error(String arg, Object arg2) {
    // format replaces the first {} with arg2, e.g. ("Read {} bytes", 12) prints "ERROR: Read 12
    // bytes"; without a placeholder the argument goes unused, and a surplus {} stays literal.
    streams.stdErr.println("ERROR: " + MessageFormatter.format(arg,arg2).getMessage());
  }

  @Override
  public void error(String arg, Object arg2, Object arg3) {
    streams.stdErr.println("ERROR: " + MessageFormatter.format(arg, arg2, arg3).getMessage());
  }

  @Override
  public void error(String arg, Object... arg2) {
    // arrayFormat fills placeholders left to right from the array, so ("{} of {}", 3, 5) gives
    // "ERROR: 3 of 5".
    streams.stdErr.println("ERROR: " + MessageFormatter.arrayFormat(arg, arg2).getMessage());
  }

  @Override
  public void error(String arg, Throwable arg2) {
    // The Throwable overloads print the text as is, without placeholder substitution, then, when
    // the throwable is non-null, its message on its own line and its stack trace; a null throwable
    // leaves just the first line.
    streams.stdErr.println("ERROR: " + arg);
    if (arg2 != null) {
      streams.stdErr.println(arg2.getMessage());
      arg2.printStackTrace(streams.stdErr);
    }
  }

  @Override
  public void warn(String arg) {
    // From warn down, the prefixed lines go to stdOut rather than stdErr.
    streams.stdOut.println("WARN: " + arg);
  }

  @Override
  public void warn(String arg, Object arg2) {
    streams.stdOut.println("WARN: " + MessageFormatter.format(arg,arg2).getMessage());
  }

  @Override
  public void warn(String arg, Object arg2, Object arg3) {
    streams.stdOut.println("WARN: " + MessageFormatter.format(arg, arg2, arg3).getMessage());
  }

  @Override
  public void warn(String arg, Object... arg2) {
    streams.stdOut.println("WARN: " + MessageFormatter.arrayFormat(arg, arg2).getMessage());
  }

  @Override
  public void warn(String arg, Throwable arg2) {
    streams.stdOut.println("WARN: " + arg);
    if (arg2 != null) {
      streams.stdOut.println(arg2.getMessage());
      // The stack trace is printed to stdErr here and in the info, debug and trace overloads.
      arg2.printStackTrace(streams.stdErr);
    }
  }

  @Override
  public void info(String arg) {
    streams.stdOut.println("INFO: " +arg);
  }

  @Override
  public void info(String arg, Object arg2) {
    streams.stdOut.println("INFO: " + MessageFormatter.format(arg,arg2).getMessage());
  }

  @Override
  public void info(String arg, Object arg2, Object arg3) {
    streams.stdOut.println("INFO: " + MessageFormatter.format(arg, arg2, arg3).getMessage());
  }

  @Override
  public void info(String arg, Object... arg2) {
    streams.stdOut.println("INFO: " + MessageFormatter.arrayFormat(arg, arg2).getMessage());
  }

  @Override
  public void info(String arg, Throwable arg2) {
    streams.stdOut.println("INFO: " + arg);
    if (arg2 != null) {
      streams.stdOut.println(arg2.getMessage());
      arg2.printStackTrace(streams.stdErr);
    }
  }

  @Override
  public void debug(String arg) {
    // Debug and trace print on every call; this class has no level threshold to filter them.
    streams.stdOut.println("DEBUG: " +arg);
  }

  @Override
  public void debug(String arg, Object arg2) {
    streams.stdOut.println("DEBUG: " + MessageFormatter.format(arg,arg2).getMessage());
  }

  @Override
  public void debug(String arg, Object arg2, Object arg3) {
    streams.stdOut.println("DEBUG: " + MessageFormatter.format(arg, arg2, arg3).getMessage());
  }

  @Override
  public void debug(String arg, Object... arg2) {
    streams.stdOut.println("DEBUG: " + MessageFormatter.arrayFormat(arg, arg2).getMessage());
  }

  @Override
  public void debug(String arg, Throwable arg2) {
    streams.stdOut.println("DEBUG: " + arg);
    if (arg2 != null) {
      streams.stdOut.println(arg2.getMessage());
      arg2.printStackTrace(streams.stdErr);
    }
  }

  @Override
  public void trace(String arg) {
    streams.stdOut.println("TRACE: " +arg);
  }

  @Override
  public void trace(String arg, Object arg2) {
    streams.stdOut.println("TRACE: " + MessageFormatter.format(arg,arg2).getMessage());
  }

  @Override
  public void trace(String arg, Object arg2, Object arg3) {
    streams.stdOut.println("TRACE: " + MessageFormatter.format(arg, arg2, arg3).getMessage());
  }

  @Override
  public void trace(String arg, Object... arg2) {
    streams.stdOut.println("TRACE: " + MessageFormatter.arrayFormat(arg, arg2).getMessage());
  }

  @Override
  public void trace(String arg, Throwable arg2) {
    streams.stdOut.println("TRACE: " + arg);
    if (arg2 != null) {
      streams.stdOut.println(arg2.getMessage());
      arg2.printStackTrace(streams.stdErr);
    }
  }

  @Override
  public boolean isErrorEnabled() {
    return true;
  }

  @Override
  public boolean isWarnEnabled() {
    return true;
  }

  @Override
  public boolean isInfoEnabled() {
    return true;
  }

  @Override
  public boolean isDebugEnabled() {
    return true;
  }

  @Override
  public boolean isTraceEnabled() {
    return true;
  }
}
