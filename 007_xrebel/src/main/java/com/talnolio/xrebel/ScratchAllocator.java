package com.talnolio.xrebel;

import com.talnolio.xrebel.memblock.MemBlock;
import com.talnolio.xrebel.memblock.MemManager;

/**
 * Reusable memory allocator that can be used to avoid excessive allocation of temporary memory blocks. It allocates
 * up to maxBlocks ReusableMemBlocks and reuses them. trimBlocks makes all of the blocks available again and drops
 * blocks whose allocated size is over 2 MB.
 */
public final class ScratchAllocator implements MemManager {

	private final MemManager delegate;
	private long blockSize;
	private final ReusableMemBlock[] blocks;
	private int nextIndex = 0;

	public ScratchAllocator(MemManager delegate, int maxBlocks, long blockSize) {
		this.delegate = delegate;
		this.blockSize = blockSize;
		this.blocks = new ReusableMemBlock[maxBlocks];
	}

	@Override
	public MemBlock allocate(long size) {
		// At most blocks.length allocations are allowed between trimBlocks calls; the next one
		// throws.
		if(nextIndex >= blocks.length) {
			throw new IllegalStateException("Can't allocate over " + blocks.length + " blocks.");
		}
		ReusableMemBlock result = blocks[nextIndex];
		if(result == null) {
			// A new block gets at least blockSize of backing memory. For example, size 100 with
			// blockSize 4096 allocates 4096.
			result = new ReusableMemBlock(delegate.allocate(Math.max(size, blockSize)), size);
			blocks[nextIndex] = result;
		} else {
			// A reused slot keeps its memory and grows it only when size exceeds it.
			result.resize(size);
		}
		nextIndex++;
		return result;
	}

	public void trimBlocks() {
		for(int i = 0; i < blocks.length; i++) {
			ReusableMemBlock block = blocks[i];
			if(block != null) {
				// 2 MiB is 2,097,152 bytes. Larger blocks are released, and their slot is
				// allocated afresh on next use.
				if(block.getAllocatedSize() > 2L*1024L*1024L) {
					block.resetBlock();
					blocks[i] = null;
				} else {
					block.reset();
				}
			}
		}
		nextIndex = 0;
	}

	@Override
	public int maxBlockSize() {
		return 2*1024*1024;
	}

	@Override
	public MemManager fork() {
		throw new UnsupportedOperationException("This memory manager cannot be forked.");
	}

	@Override
	public void reset() {
		// Resets every block's delegate but leaves nextIndex and the slots as they are.
		for (ReusableMemBlock block : blocks) {
			if(block != null) {
				block.resetBlock();
			}
		}
	}

	@Override
	public long getAllocatedSize() {
		long result = 0;
		for (ReusableMemBlock block : blocks) {
			if (block != null) {
				result += block.getAllocatedSize();
			}
		}
		return result;
	}
}
