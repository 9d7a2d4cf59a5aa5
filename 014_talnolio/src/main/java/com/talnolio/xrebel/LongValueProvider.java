/*
 * Declares one accessor, getValue, that yields a primitive long.
 */
package com.talnolio.xrebel;

public interface LongValueProvider {
  public long getValue();
}
