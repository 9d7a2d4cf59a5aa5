package com.talnolio.xrebel.sdk.stacktrace;

import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.util.PrimitiveLongIterator;

/**
 * The stack at the point where a query or a task was recorded. Stacks taken from a call trace
 * carry method ids ({@link #getRawStack()}, resolved by {@link #getMethodInfo(long)}); stacks taken
 * from the thread carry only their elements and give null for both.
 */
public interface StackTraceBuilder {

  /**
   * The stack's elements.
   */
  StackTraceElement[] get();

  /**
   * The stack's method ids, or null when the stack has none.
   */
  PrimitiveLongIterator getRawStack();

  /**
   * The method behind an id of {@link #getRawStack()}, or null when the stack has no ids.
   */
  MethodInfo getMethodInfo(long methodId);

  /**
   * The line numbers of the stack's frames, oldest first.
   */
  int[] getLineNumbers();
}
