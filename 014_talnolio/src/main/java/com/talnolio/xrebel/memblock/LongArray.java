package com.talnolio.xrebel.memblock;

import java.io.Serializable;

/**
 * A fixed-length long array kept off-heap in one block of its memory manager; it travels with a
 * serialized snapshot (the block writes its contents).
 */
public final class LongArray implements Serializable {
  private static final long serialVersionUID = 1L;

  private final MemBlock block;
  public final int length;

  public LongArray(MemManager memManager, long[] values) {
    this.length = values.length;
    // At least 8 bytes, so an empty array still gets a block; three values take 24 bytes.
    this.block = memManager.allocate(Math.max(8L, 8L * values.length));
    block.writeFrom(values, 0, values.length);
  }

  public long get(int index) {
    // Element i is at byte 8 * i, computed as a long so large indices do not overflow int.
    return block.getLong(8L * index);
  }

  public void set(int index, long value) {
    block.putLong(8L * index, value);
  }
}
