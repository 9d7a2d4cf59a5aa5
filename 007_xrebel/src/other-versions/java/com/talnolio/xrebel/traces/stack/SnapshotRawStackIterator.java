/*
 * Iterates a snapshot's method ids: first the leading depth entries of methodIds, then all of
 * extraMethodIds. next does not check hasNext, so a call past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.sdk.util.PrimitiveLongIterator;

public class SnapshotRawStackIterator implements PrimitiveLongIterator {
  private final StackSnapshot snapshot;
  private int stackIndex = 0;
  private int extraIndex = 0;

  public SnapshotRawStackIterator(StackSnapshot snapshot) {
    this.snapshot = snapshot;
  }

  @Override
  public boolean hasNext() {
    return stackIndex < snapshot.depth
        || extraIndex < snapshot.extraMethodIds.length;
  }

  @Override
  public long next() {
    if (stackIndex < snapshot.depth) {
      return snapshot.methodIds[stackIndex++];
    }
    return snapshot.extraMethodIds[extraIndex++];
  }

}
