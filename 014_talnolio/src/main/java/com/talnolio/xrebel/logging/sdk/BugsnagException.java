package com.talnolio.xrebel.logging.sdk;

import com.talnolio.xrebel.LoggerAdapter;
import com.talnolio.xrebel.logging.RebelLogger;

import java.util.Arrays;
import java.util.List;

/**
 * Exception whose stack trace starts at the first frame outside the logging facade and the
 * exception classes, so reports point at the caller.
 */
public class BugsnagException extends RuntimeException {

  private static final List<String> filteredClasses = Arrays.asList(
      BugsnagException.class.getName(),
      RebelLogger.class.getName(),
      LoggerAdapter.class.getName(),
      Throwable.class.getName(),
      Exception.class.getName(),
      RuntimeException.class.getName());

  private static final long serialVersionUID = 1L;

  public BugsnagException(String message) {
    super(message);
  }

  /**
   * Drops the leading stack frames that belong to the logging and exception classes.
   * @return this exception
   */
  @Override
  public synchronized Throwable fillInStackTrace() {
    super.fillInStackTrace(); // throw away original stack trace and create new one
    StackTraceElement[] stackTrace = getStackTrace();

    int i;
    // Stops at the first frame not in the list; filtered frames further down the trace are kept.
    for (i = 0; i < stackTrace.length; i++) {
      StackTraceElement element = stackTrace[i];
      if (filteredClasses.contains(element.getClassName())) {
        // skip frames of filtered classes
      } else {
        break;
      }
    }
    // If every frame is filtered, i equals the length and the trace becomes empty.
    StackTraceElement[] strippedTrace = new StackTraceElement[stackTrace.length - i];
    System.arraycopy(stackTrace, i, strippedTrace, 0, strippedTrace.length);

    this.setStackTrace(strippedTrace);
    return this;
  }
}
