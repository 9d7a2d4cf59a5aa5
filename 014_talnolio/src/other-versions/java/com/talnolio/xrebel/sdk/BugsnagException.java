/*
 * Runtime exception that trims the top of its captured stack trace. The trace then starts at the
 * first frame whose class is not in filteredClasses, which holds this class, the Throwable
 * constructors and two listed classes.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.mk;
import com.talnolio.xrebel.mp;

import java.util.Arrays;
import java.util.List;

public class BugsnagException extends RuntimeException {

  private static final List<String> filteredClasses = Arrays.asList(
      BugsnagException.class.getName(),
      mk.class.getName(),
      mp.class.getName(),
      Throwable.class.getName(),
      Exception.class.getName(),
      RuntimeException.class.getName());

  private static final long serialVersionUID = 1L;

  public BugsnagException(String message) {
    super(message);
  }

  @Override
  public synchronized Throwable fillInStackTrace() {

    super.fillInStackTrace();

    //remove top elements from stack trace
    StackTraceElement[] stackTrace = getStackTrace();
    // Stays at the array length when every frame is filtered, which gives an empty trace. For
    // frames [BugsnagException, mk, Foo.bar, Main.main] the loop stops at 2 and two frames are
    // kept.
    int startingIndex = stackTrace.length;
    for (int i = 0; i < stackTrace.length; i++) {
      StackTraceElement current = stackTrace[i];
      if (filteredClasses.contains(current.getClassName())) {
        continue;
      } else {
        startingIndex = i;
        break;
      }
    }
    StackTraceElement[] newStackTrace = new StackTraceElement[stackTrace.length - startingIndex];
    System.arraycopy(stackTrace, startingIndex, newStackTrace, 0, newStackTrace.length);

    setStackTrace(newStackTrace);

    return this;
  }

}
