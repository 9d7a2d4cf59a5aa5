/*
 * Wraps an array of captured stack frames and reports their line numbers from the outermost frame
 * inward, starting at the index the massager picks. It offers no raw method-id stream and no
 * method lookup, returning null for both.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.sdk.io.IOQueryStackTraceMassager;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.util.PrimitiveLongIterator;

public class ArrayStackTraceBuilder implements StackTraceBuilder {
  private final StackTraceElement[] stackElements;
  private final IOQueryStackTraceMassager massager;

  public ArrayStackTraceBuilder(StackTraceElement[] stackElements, IOQueryStackTraceMassager massager) {
    this.stackElements = stackElements;
    this.massager = massager;
  }

  @Nonnull
  public StackTraceElement[] getStackElements() {
    return stackElements;
  }

  @Override
  public PrimitiveLongIterator getRawStack() {
    return null;
  }

  @Override
  public MethodInfo getMethodInfo(long methodId) {
    return null;
  }

  @Override
  public int[] getLineNumbers() {
    // Walks from the last element back to start, so 5 elements with start 2 give the lines of
    // elements 4, 3 and 2; start must not exceed the array length.
    int start = massager.getStackStart(stackElements);

    int[] retVal = new int[stackElements.length - start];

    int i = stackElements.length - 1;
    int j = 0;
    while(i >=  start) {
      retVal[j] = stackElements[i].getLineNumber();
      i--;
      j++;
    }

    return retVal;
  }

  @Override
  public StackTraceElement[] get() {
    return getStackElements();
  }
}
