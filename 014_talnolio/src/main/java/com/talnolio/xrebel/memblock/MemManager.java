package com.talnolio.xrebel.memblock;

/**
 * Hands out off-heap blocks and keeps count of them; a child manager counts into its parent.
 */
public interface MemManager {

  MemBlock allocate(long size);

  void free();

  long getAllocated();

  /**
   * Blocks of a child also count toward this manager's total.
   */
  MemManager createChild();

  int getPageSize();
}
