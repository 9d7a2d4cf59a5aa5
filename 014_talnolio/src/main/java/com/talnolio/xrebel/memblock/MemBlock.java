package com.talnolio.xrebel.memblock;

/**
 * One off-heap allocation, read and written at byte offsets from its start.
 */
public interface MemBlock {

  long getAddress();

  void free();

  MemBlock resize(long newSize);

  int getInt(long offset);

  void putInt(long offset, int value);

  long getLong(long offset);

  void putLong(long offset, long value);

  /**
   * Offsets are in bytes; arrayEntries counts array elements, not bytes.
   */
  void readInto(Object array, long offset, int arrayEntries);

  void writeFrom(Object array, long offset, int arrayEntries);

  long getSize();

  long getLiveSize();
}
