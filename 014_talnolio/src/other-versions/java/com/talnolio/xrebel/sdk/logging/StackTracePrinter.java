/*
 * Renders a Throwable in the usual printStackTrace layout, but takes its frames from
 * NonRegisteringStackTraceProvider rather than from the Throwable directly. Causes are printed
 * recursively, and each cause drops the tail frames it shares with the trace that wrapped it.
 */
package com.talnolio.xrebel.sdk.logging;

public class StackTracePrinter {

  public static String getStackTraceAsString(Throwable t) {
    StringBuilder sb = new StringBuilder();
    sb.append(t).append("\n");
    StackTraceElement[] trace = NonRegisteringStackTraceProvider.getStackTrace(t);
    for (int i = 0; i < trace.length; i++) {
      sb.append("\tat ").append(trace[i]).append("\n");
    }

    Throwable ourCause = t.getCause();
    if (ourCause != null) {
      printStackTraceAsCause(ourCause, sb, trace);
    }
    return sb.toString();
  }

  private static void printStackTraceAsCause(Throwable t, StringBuilder sb, StackTraceElement[] causedTrace) {
    // Compute number of frames in common between this and caused
    StackTraceElement[] trace = NonRegisteringStackTraceProvider.getStackTrace(t);
    // Both traces are walked from their ends. Example: a 5-frame cause whose last 3 frames equal
    // the wrapper's last 3 stops at m = 1. Frames 0..1 are printed, followed by "... 3 more".
    int m = trace.length - 1, n = causedTrace.length - 1;
    while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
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

    Throwable ourCause = t.getCause();
    if (ourCause != null) {
      // This cause's own full trace is passed down, so the next level trims against its direct
      // wrapper.
      printStackTraceAsCause(ourCause, sb, trace);
    }
  }

}
