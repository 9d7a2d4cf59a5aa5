/*
 * MemBlock wrapper that keeps its own logical size over a delegate block, forwarding address,
 * reads and writes to the delegate. Shrinking and reset lower only the logical size and keep the
 * memory, while resetBlock also resets the delegate.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.memblock.MemBlock;

/**
 * Reusable, resizable block based on another MemBlock.
 */
public final class ReusableMemBlock implements MemBlock {

	private MemBlock delegate;
	private long size;

	/**
	 * The starting size may not exceed the delegate's size; a larger size throws
	 * IllegalArgumentException.
	 */
	ReusableMemBlock(MemBlock delegate, long size) {
		if (size > delegate.size()) {
			throw new IllegalArgumentException("Cannot create a reusable mem block of size " + size + ", larger than than the underlying memory size " + delegate.size());
		}
		this.delegate = delegate;
		this.size = size;
	}

	@Override
	public long address() {
		return delegate.address();
	}

	@Override
	public ReusableMemBlock resize(long newSize) {
		// Only growth touches the delegate. Over a 1024-byte delegate, resize(4096) swaps in
		// delegate.resize(4096), while a later resize(100) keeps that delegate and sets size to
		// 100.
		if (newSize > delegate.size()) {
			delegate = delegate.resize(newSize);
			size = newSize;
		} else {
			size = newSize;
		}
		return this;
	}

	@Override
	public int getInt(long offset) {
		return delegate.getInt(offset);
	}

	@Override
	public void putInt(long offset, int i) {
		delegate.putInt(offset, i);
	}

	@Override
	public long getLong(long offset) {
		return delegate.getLong(offset);
	}

	@Override
	public void putLong(long offset, long l) {
		delegate.putLong(offset, l);
	}

	@Override
	public void read(Object object, long offset, int length) {
		delegate.read(object, offset, length);
	}

	@Override
	public void write(Object object, long offset, int length) {
		delegate.write(object, offset, length);
	}

	@Override
	public long size() {
		return size;
	}

	@Override
	public long getAllocatedSize() {
		return delegate.getAllocatedSize();
	}

	@Override
	public void reset() {
		size = 0;
	}

	public void resetBlock() {
		size = 0;
		delegate.reset();
	}
}
