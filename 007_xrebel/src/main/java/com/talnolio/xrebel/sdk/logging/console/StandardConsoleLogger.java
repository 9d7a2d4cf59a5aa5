/*
 * Console logger that formats slf4j-style messages and prints them to the given streams. Each show
 * method runs MessageFormatter.arrayFormat, which fills {} placeholders from args and returns a
 * trailing unused Throwable separately, then passes text, throwable and level to showInConsole.
 * INFO lines go to standard output as prefix plus text, and WARNING and ERROR lines go to standard
 * error with the level name inserted, so showWarning("disk {}", "full") with prefix "[x] " prints
 * "[x] WARNING disk full".
 */
package com.talnolio.xrebel.sdk.logging.console;

import com.talnolio.xrebel.bundled.org.slf4j.helpers.FormattingTuple;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.MessageFormatter;
import com.talnolio.xrebel.sdk.logging.LoggingStreams;
import com.talnolio.xrebel.sdk.logging.StackTracePrinter;

public class StandardConsoleLogger extends ConsoleLogger {
  
  private final LoggingStreams streams;
  private final String prefix;
  
  public enum Level { INFO, WARNING, ERROR }
  
  public StandardConsoleLogger(LoggingStreams streams, String prefix) {
    this.streams = streams;
    this.prefix = prefix;
  }
  
  @Override
  public void showInfo(String message, Object... args) {
    FormattingTuple formatted = MessageFormatter.arrayFormat(message, args);
    
    showInConsole(formatted.getMessage(), formatted.getThrowable(), Level.INFO);
  }
  
  @Override
  public void showWarning(String message, Object... args) {
    FormattingTuple formatted = MessageFormatter.arrayFormat(message, args);
    
    showInConsole(formatted.getMessage(), formatted.getThrowable(), Level.WARNING);
  }

  @Override
  public void showError(String message, Object... args) {
    FormattingTuple formatted = MessageFormatter.arrayFormat(message, args);
    
    showInConsole(formatted.getMessage(), formatted.getThrowable(), Level.ERROR);
  }
  
  /**
   * Subclasses override this hook to add output; it receives text that is already formatted, so no
   * further placeholder substitution is needed.
   */
  protected void showInConsole(String message, Throwable t, Level level) {
    String toShow = getMessage(message, t, true);
    if (Level.INFO == level) {
      streams.stdOut.println(prefix + toShow);
    } else {
      streams.stdErr.println(prefix + level + " " + toShow);
    }
  }
  
  /**
   * Returns msg unchanged when there is no throwable; otherwise it joins message and throwable
   * with ": ", falls back to the throwable alone, and gives an empty string when both are null.
   */
  private static String getMessage(String msg, Throwable t, boolean trace) {
    if (msg != null && t == null) return msg;
    
    StringBuilder sb = new StringBuilder();
    
    if (msg != null) sb.append(msg);
    
    if (t != null) {
      if (msg != null) sb.append(": ");
      
      if (trace) {
        sb.append(StackTracePrinter.getStackTraceAsString(t));
      } else {
        sb.append(t);
      }
    }
    
    return sb.toString();
  }
}
