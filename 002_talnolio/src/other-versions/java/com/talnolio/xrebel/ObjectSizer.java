/*
 * Abstraction for measuring the size of one object, as a long.
 */
package com.talnolio.xrebel;

public interface ObjectSizer {

  public long sizeOf(Object obj);

}
