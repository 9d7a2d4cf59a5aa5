/*
 * Abstraction for a source of a free-memory figure, returned as a long.
 */
package com.talnolio.xrebel;

public interface FreeMemoryProvider {
  long getFreeMemory();
}
