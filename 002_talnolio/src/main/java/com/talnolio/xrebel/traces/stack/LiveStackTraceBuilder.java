/*
 * Wraps a stack captured from a live thread, returning the captured StackTraceElement array and
 * its line numbers. The injected massager chooses how many top frames getLineNumbers skips. No
 * method ids are held, so the raw stack and method lookups return null.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.sdk.io.IOQueryStackTraceMassager;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.util.PrimitiveLongIterator;

public class LiveStackTraceBuilder implements StackTraceBuilder {
  private final StackTraceElement[] elements;
  private final IOQueryStackTraceMassager massager;

  public LiveStackTraceBuilder(StackTraceElement[] elements, IOQueryStackTraceMassager massager) {
    this.elements = elements;
    this.massager = massager;
  }

  @Nonnull
  public StackTraceElement[] getStackTraceElements() {
    return elements;
  }

  @Override
  public PrimitiveLongIterator getRawStack() {
    return null;
  }

  /**
   * Not implemented.
   */
  @Override
  public MethodInfo getMethodInfo(long methodId) {
    return null;
  }

  @Override
  public int[] getLineNumbers() {
    // Entries before offset are the most recent frames and are dropped. For example, with 5
    // elements and offset 2, the result holds the line numbers of elements 4, 3 and 2. The offset
    // must not exceed elements.length.
    int offset = massager.getStackStart(elements);
    int[] lineNumbers = new int[elements.length - offset];
    int i = 0;
    // line numbers are collected oldest first
    for (int j = elements.length - 1; j >= offset; j--) {
      lineNumbers[i++] = elements[j].getLineNumber();
    }

    return lineNumbers;
  }

  @Override
  public StackTraceElement[] get() {
    return getStackTraceElements();
  }
}
