package com.talnolio.xrebel.memblock;

import java.io.Serializable;

/**
 * A fixed-length int array kept off-heap in one block of its memory manager; it travels with a
 * serialized snapshot (the block writes its contents).
 */
public final class IntArray implements Serializable {
  private static final long serialVersionUID = 1L;

  private final MemBlock block;
  public final int length;

  public IntArray(MemManager memManager, int[] values) {
    this.length = values.length;
    // At least 4 bytes, so an empty array still gets a block; three values take 12 bytes.
    this.block = memManager.allocate(Math.max(4L, 4L * values.length));
    block.writeFrom(values, 0, values.length);
  }

  public int get(int index) {
    // Element i is at byte 4 * i, computed as a long so large indices do not overflow int.
    return block.getInt(4L * index);
  }

  public void set(int index, int value) {
    block.putInt(4L * index, value);
  }
}
