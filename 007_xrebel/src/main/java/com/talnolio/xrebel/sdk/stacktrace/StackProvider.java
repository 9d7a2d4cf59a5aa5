package com.talnolio.xrebel.sdk.stacktrace;

/**
 * Takes the current thread's stack.
 */
public interface StackProvider {

  StackTraceBuilder getStackTrace();
}
