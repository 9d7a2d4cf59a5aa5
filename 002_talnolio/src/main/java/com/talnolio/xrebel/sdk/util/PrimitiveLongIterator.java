/*
 * Iterates over long values as primitives, avoiding boxing into Long.
 */
package com.talnolio.xrebel.sdk.util;

public interface PrimitiveLongIterator {
  public boolean hasNext();
  public long next();
}
