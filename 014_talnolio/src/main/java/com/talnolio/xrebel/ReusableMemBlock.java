/*
 * MemBlock wrapper that keeps a logical size separate from the capacity of the block it wraps, so
 * a pool can shrink it to zero and regrow it without new memory while the request fits. Reads,
 * writes and copies pass straight to the wrapped block; only getSize reports the logical size,
 * while usedBytes reports the wrapped block's.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.memblock.MemBlock;

/**
 * A mem block that doesn't release the memory when cleared.
 */
public final class ReusableMemBlock implements MemBlock {
  private MemBlock block;
  private long size;

  ReusableMemBlock(MemBlock block, long size) {
    if (size > block.getSize()) {
      throw new IllegalArgumentException("Cannot create a reusable mem block of size " + size + ", larger than " +
          "than the underlying memory size " + block.getSize());
    }

    this.block = block;
    this.size = size;
  }

  @Override
  public long getBaseAddress() {
    return block.getBaseAddress();
  }

  public ReusableMemBlock resize(long size) {
    if (size > block.getSize()) {
      // Growing past capacity swaps in block.fork(size); e.g. with capacity 1024, resize(4096)
      // forks, while resize(512) only sets size.
      this.block = block.fork(size);
    }
    this.size = size;

    return this;
  }

  @Override
  public int getInt(long offset) {
    return block.getInt(offset);
  }

  @Override
  public void putInt(long offset, int val) {
    block.putInt(offset, val);
  }

  @Override
  public long getLong(long offset) {
    return block.getLong(offset);
  }

  @Override
  public void putLong(long offset, long val) {
    block.putLong(offset, val);
  }

  @Override
  public void copyFrom(Object src, long offsetBytes, int size) {
    block.copyFrom(src, offsetBytes, size);
  }

  @Override
  public void copyTo(Object dest, long offset, int size) {
    block.copyTo(dest, offset, size);
  }

  @Override
  public long getSize() {
    return size;
  }

  @Override
  public long usedBytes() {
    return block.usedBytes();
  }

  @Override
  public void clear() {
    // NOTE we do not overwrite the content, just set the size to 0
    size = 0;
  }

  /**
   * Resets the size and clears the underlying block.
   */
  public void releaseBlock() {
    size = 0;

    block.clear();
  }

  @Override
  public MemBlock fork(long size) {
    // Returns this same instance resized, not a separate block.
    return resize(size);
  }
}
