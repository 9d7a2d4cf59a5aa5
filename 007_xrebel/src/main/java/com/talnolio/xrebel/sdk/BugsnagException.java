/*
 * A RuntimeException whose recorded stack trace starts at the first real caller. When the trace is
 * filled in, it drops the leading frames that belong to this class, the two logger classes and the
 * JDK throwable base classes.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.BundledAwareLogger;
import com.talnolio.xrebel.RebelLogger;

import java.util.Arrays;
import java.util.List;

public class BugsnagException extends RuntimeException {

  private static final List<String> filteredClasses =
      Arrays.asList(
          BugsnagException.class.getName(),
          RebelLogger.class.getName(),
          BundledAwareLogger.class.getName(),
          Throwable.class.getName(),
          Exception.class.getName(),
          RuntimeException.class.getName());

  private static final long serialVersionUID = 1L;

  public BugsnagException(String message) {
    super(message);
  }

  @Override
  synchronized public Throwable fillInStackTrace() {
    super.fillInStackTrace();
    StackTraceElement[] stackTrace = getStackTrace();
    int firstAccepted;
    // The scan stops at the first frame whose class is not in filteredClasses, so only leading
    // frames are dropped and later matching frames stay. For example, [BugsnagException,
    // RebelLogger, Foo, Bar] becomes [Foo, Bar]. If every frame matches, firstAccepted equals the
    // length and the stored trace is empty.
    for (firstAccepted = 0; firstAccepted < stackTrace.length; firstAccepted++) {
      StackTraceElement elem = stackTrace[firstAccepted];
      if (!filteredClasses.contains(elem.getClassName())) {
        break;
      }
    }
    StackTraceElement[] result = new StackTraceElement[stackTrace.length - firstAccepted];
    System.arraycopy(stackTrace, firstAccepted, result, 0, result.length);
    setStackTrace(result);
    return this;
  }

}
