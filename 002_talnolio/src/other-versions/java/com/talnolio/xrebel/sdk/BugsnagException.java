/*
 * Runtime exception whose stack trace starts at the first frame outside itself, the logger classes
 * and the base exception classes.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.logging.RebelLogger;

import java.util.Arrays;
import java.util.List;

public class BugsnagException extends RuntimeException {

  private static final List<String> filteredClasses;
  static {
    filteredClasses = Arrays.asList(BugsnagException.class.getName(), RebelLogger.class.getName(), SDKLoggerImpl.class.getName(),
        Throwable.class.getName(), Exception.class.getName(), RuntimeException.class.getName());
  }

  private static final long serialVersionUID = 1L;

  public BugsnagException(String message) {
    super(message);
  }

  @Override
  public synchronized Throwable fillInStackTrace() {
    super.fillInStackTrace();

    StackTraceElement[] stackTrace = getStackTrace();
    int idx = 0;
    for (; idx < stackTrace.length; idx++) {
      StackTraceElement element = stackTrace[idx];
      if (!filteredClasses.contains(element.getClassName())) {
        break;
      }
    }

    // idx counts the leading filtered frames. With frames RebelLogger, SDKLoggerImpl and then an
    // application frame, idx is 2 and the trace starts at the application frame; if every frame is
    // filtered, the trace is empty.
    StackTraceElement[] ste = new StackTraceElement[stackTrace.length - idx];
    System.arraycopy(stackTrace, idx, ste, 0, ste.length);
    setStackTrace(ste);

    return this;
  }

}
