/*
 * Walks a StackSnapshot's method ids as longs: first the recent ids up to recentCount, in index
 * order, then every older id.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.sdk.util.PrimitiveLongIterator;

public class SnapshotRawStackIterator implements PrimitiveLongIterator {
  private final StackSnapshot snapshot;
  private int recentIndex = 0;
  private int olderIndex = 0;

  public SnapshotRawStackIterator(StackSnapshot snapshot) {
    this.snapshot = snapshot;
  }

  @Override
  public boolean hasNext() {
    return recentIndex < snapshot.recentCount || olderIndex < snapshot.olderMethodIds.length;
  }

  @Override
  public long next() {
    // Only once recentIndex reaches recentCount does next move on to the older array.
    if (recentIndex < snapshot.recentCount) {
      return snapshot.recentMethodIds[recentIndex++];
    }
    // no bounds check here; hasNext() is expected to be called first
    return snapshot.olderMethodIds[olderIndex++];
  }
}
