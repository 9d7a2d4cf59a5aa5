/*
 * Formats a throwable and its cause chain as a string in the JVM's usual "at" and "Caused by"
 * layout. Frames come from a pluggable provider. The injected singleton registers itself for the
 * static entry point, and the static method falls back to a throwaway default instance before that
 * happens.
 */
package com.talnolio.xrebel.sdk.logging;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.DefaultThrowableStackTraceProvider;
import com.talnolio.xrebel.sdk.ThrowableStackTraceProvider;

@Singleton
public class StackTracePrinter {

  private static volatile StackTracePrinter instance;

  /**
   * Optional field injection may replace the default provider that the constructor set.
   */
  @Inject(optional = true)
  private ThrowableStackTraceProvider stackTraceProvider;

  public StackTracePrinter() {
    this(new DefaultThrowableStackTraceProvider());
    instance = this;
  }

  private StackTracePrinter(ThrowableStackTraceProvider stackTraceProvider) {
    this.stackTraceProvider = stackTraceProvider;
  }

  /**
   * Before the injected instance exists, each call builds a temporary printer with the default
   * provider.
   */
  public static String getStackTraceAsString(Throwable t) {
    StackTracePrinter instance = StackTracePrinter.instance;
    if (instance == null) {
      // No shared instance yet, fall back to the default provider
      instance = new StackTracePrinter(new DefaultThrowableStackTraceProvider());
    }

    return instance.getStackTraceAsStringImpl(t);
  }

  private String getStackTraceAsStringImpl(Throwable t) {
    StringBuilder sb = new StringBuilder();

    sb.append(t).append("\n");

    StackTraceElement[] stackTrace = stackTraceProvider.getStackTrace(t);
    for (int i = 0 ; i < stackTrace.length ; i++) {
      sb.append("\tat ").append(stackTrace[i]).append("\n");
    }

    Throwable cause = t.getCause();
    if (cause != null) {
      printStackTraceAsCause(cause, sb, stackTrace);
    }

    return sb.toString();
  }

  private void printStackTraceAsCause(Throwable t, StringBuilder sb, StackTraceElement[] causedTrace) {
    // Compute number of frames in common between this and causedTrace
    StackTraceElement[] trace = stackTraceProvider.getStackTrace(t);
    // Both traces are walked backwards from their outermost frames while the frames are equal.
    // Example: trace length 5 and causedTrace length 8 with the last 3 frames equal leaves m at 1,
    // so framesInCommon is 5-1-1 = 3. Frames 0 and 1 are printed, followed by "... 3 more".
    int m = trace.length-1, n = causedTrace.length-1;
    while (m >= 0 && n >=0 && trace[m].equals(causedTrace[n])) {
      m--;
      n--;
    }
    int framesInCommon = trace.length - 1 - m;

    sb.append("Caused by: ").append(t).append("\n");
    for (int i = 0; i <= m; i++) {
      sb.append("\tat ").append(trace[i]).append("\n");
    }

    if (framesInCommon != 0) {
      sb.append("\t... ").append(framesInCommon).append(" more").append("\n");
    }

    // Recurse if we have a cause
    Throwable ourCause = t.getCause();
    if (ourCause != null) {
      // Each cause is compared with the trace of the throwable that wraps it directly, not with
      // the outermost trace.
      printStackTraceAsCause(ourCause, sb, trace);
    }
  }

}
