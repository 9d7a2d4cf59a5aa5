/*
 * Fixed-capacity pool that hands out at most count blocks per cycle and reuses them after reset. A
 * slot's first allocation takes max(size, minBlockSize) bytes from the delegate and wraps them in
 * a ReusableMemBlock; later cycles resize that same block. reset rewinds the index, so blocks from
 * the previous cycle are handed out again.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.memblock.MemBlock;
import com.talnolio.xrebel.memblock.MemManager;

public final class BufferPool implements MemManager {
  private final MemManager delegate;
  private final ReusableMemBlock[] blocks;
  private long minBlockSize;

  private int nextIndex = 0;

  public BufferPool(MemManager manager, int count, long minBlockSize) {
    this.delegate = manager;
    this.minBlockSize = minBlockSize;
    this.blocks = new ReusableMemBlock[count];
  }

  @Override
  public MemBlock allocate(long size) {
    // Fires on the (count+1)-th call since the last reset, or on every call when count is 0.
    if (nextIndex >= blocks.length) {
      throw new IllegalStateException("Can't allocate over " + blocks.length + " blocks.");
    }

    ReusableMemBlock block = blocks[nextIndex];

    if (block == null) {
      // e.g. minBlockSize 1024, size 100: the delegate allocates 1024 bytes, but the returned
      // block's getSize() reports 100.
      long blockSize = Math.max(size, minBlockSize);
      MemBlock memory = delegate.allocate(blockSize);
      block = new ReusableMemBlock(memory, size);
      blocks[nextIndex] = block;
    } else {
      block.resize(size);
    }

    nextIndex++;

    return block;
  }

  public void reset() {
    for (int i = 0; i < blocks.length; i++) {
      ReusableMemBlock block = blocks[i];
      if (block != null) {
        // oversized blocks are released, the rest are kept for reuse
        if (block.usedBytes() > 2097152L) {
          block.releaseBlock();
          blocks[i] = null;
        } else {
          block.clear();
        }
      }
    }

    nextIndex = 0;
  }

  @Override
  public int maxBlockSize() {
    return 2097152;
  }


  @Override
  public MemManager fork() {
    throw new UnsupportedOperationException("This memory manager cannot be forked.");
  }

  @Override
  public void releaseAll() {
    for (ReusableMemBlock block : blocks) {
      if (block != null) {
        block.releaseBlock();
      }
    }
  }

  @Override
  public long usedBytes() {
    long size = 0;

    for (ReusableMemBlock block : blocks) {
      if (block != null) {
        size += block.usedBytes();
      }
    }

    return size;
  }
}
