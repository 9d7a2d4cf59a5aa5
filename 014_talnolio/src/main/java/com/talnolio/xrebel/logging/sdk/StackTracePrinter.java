/*
 * Renders a throwable and its cause chain as text in the JDK printStackTrace layout, taking frames
 * from NonRegisteringStackTraceProvider. Each cause prints only the frames it does not share with
 * its parent's trace, then a count of the shared ones.
 */
package com.talnolio.xrebel.logging.sdk;

public class StackTracePrinter {
    public static String getStackTraceAsString(Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        builder.append(throwable).append("\n");
        StackTraceElement[] trace = NonRegisteringStackTraceProvider.getStackTrace(throwable);
        for(int i = 0; i < trace.length; i++) {
            builder.append("\tat ").append(trace[i]).append("\n");
        }

        Throwable cause = throwable.getCause();
        if (cause != null) {
            printStackTraceAsCause(cause, builder, trace);
        }
        return builder.toString();
    }

    private static void printStackTraceAsCause(Throwable cause, StringBuilder builder, StackTraceElement[] parentTrace) {
        StackTraceElement[] trace = NonRegisteringStackTraceProvider.getStackTrace(cause);

        // Compute number of frames in common between this and caller
        int m = trace.length - 1;
        int n = parentTrace.length - 1;
        // Compares both traces from the outermost frame inward; e.g. a cause trace of 5 frames and
        // a parent of 7 sharing their last 3 leaves m at 1, so 2 frames print and "... 3 more"
        // follows.
        while (m >= 0 && n >= 0 && trace[m].equals(parentTrace[n])) {
            m--; n--;
        }
        int framesInCommon = trace.length - 1 - m;

        builder.append("Caused by: ").append(cause).append("\n");
        for (int i = 0; i <= m; i++) {
            builder.append("\tat ").append(trace[i]).append("\n");
        }
        if (framesInCommon != 0) {
            builder.append("\t... ").append(framesInCommon).append(" more").append("\n");
        }

        // Recurse if we have a cause
        Throwable ourCause = cause.getCause();
        // The recursion passes this cause's trace as the parent, so each level is trimmed against
        // the one directly above it.
        if (ourCause != null)
            printStackTraceAsCause(ourCause, builder, trace);
    }
}
