/*
 * Writes console messages to the given LoggingStreams, starting each line with the configured
 * prefix. Every show method formats with SLF4J's MessageFormatter, which fills {} placeholders and
 * separates out a trailing Throwable argument that no placeholder used. showInConsole then routes
 * INFO to stdOut and WARNING or ERROR to stdErr.
 */
package com.talnolio.xrebel.sdk.logging.console;

import com.talnolio.xrebel.bundled.org.slf4j.helpers.FormattingTuple;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.MessageFormatter;
import com.talnolio.xrebel.sdk.logging.LoggingStreams;
import com.talnolio.xrebel.sdk.logging.StackTracePrinter;

public class StandardConsoleLogger extends ConsoleLoggerImpl {

  private final LoggingStreams streams;
  private final String prefix;

  public enum Level {
    INFO, WARNING, ERROR
  }

  public StandardConsoleLogger(LoggingStreams streams, String prefix) {
    this.streams = streams;
    this.prefix = prefix;
  }

  @Override
  public void showInfo(String message, Object... formatArgs) {
    FormattingTuple tuple = MessageFormatter.arrayFormat(message, formatArgs);
    showInConsole(tuple.getMessage(), tuple.getThrowable(), Level.INFO);
  }

  @Override
  public void showWarning(String message, Object... formatArgs) {
    FormattingTuple tuple = MessageFormatter.arrayFormat(message, formatArgs);
    showInConsole(tuple.getMessage(), tuple.getThrowable(), Level.WARNING);
  }

  @Override
  public void showError(String message, Object... formatArgs) {
    FormattingTuple tuple = MessageFormatter.arrayFormat(message, formatArgs);
    showInConsole(tuple.getMessage(), tuple.getThrowable(), Level.ERROR);
  }

  protected void showInConsole(String msg, Throwable t, Level level) {
    String message = getMessage(msg, t, true);
    if (Level.INFO == level) {
      this.streams.stdOut.println(this.prefix + message);
    } else {
      // Level.toString gives the enum name. Example: prefix "P " with showWarning("Lost {}", "x")
      // prints "P WARNING Lost x" on stdErr.
      this.streams.stdErr.println(this.prefix + level + " " + message);
    }
  }

  private static String getMessage(String msg, Throwable t, boolean printStackTrace) {
    // Returns a plain message unchanged. With a Throwable, its full trace text follows ": ". If
    // both are null the result is empty, so only the prefix is printed.
    if (msg != null && t == null) return msg;
    StringBuilder sb = new StringBuilder();
    if (msg != null) {
      sb.append(msg);
    }
    if (t != null) {
      if (msg != null) {
        sb.append(": ");
      }
      // The only caller passes true, so the whole stack trace is always appended.
      if (printStackTrace) {
        sb.append(StackTracePrinter.getStackTraceAsString(t));
      } else {
        sb.append(t);
      }
    }
    return sb.toString();
  }
}
