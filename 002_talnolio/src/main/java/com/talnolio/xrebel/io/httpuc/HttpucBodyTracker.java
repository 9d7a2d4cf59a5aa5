/*
 * Keeps a bounded copy of an HTTP body. data has a fixed capacity, size counts every byte offered
 * even past that capacity, and overflowed records that bytes were dropped.
 */
package com.talnolio.xrebel.io.httpuc;

import java.util.Arrays;

public class HttpucBodyTracker {

	private byte[] data;
	private boolean complete = false;
	private boolean overflowed = false;
	private int size;

	public HttpucBodyTracker(int size) {
		this.data = new byte[size];
	}

	public void write(byte[] bytes, int len, int index) {
		if (complete) return;
		if (index == -1) {
			copyIn(bytes, 0, len);
			complete = true;
		} else {
			copyIn(bytes, len, index);
		}
	}

	/**
	 * len is used as the source offset and index as the byte count. With capacity 10 and size 8, a
	 * count of 5 copies 2 bytes, sets overflowed and makes size 13, so getData then returns 10
	 * bytes.
	 */
	private void copyIn(byte[] bytes, int len, int index) {
		int copySize = index;
		if (size + copySize > data.length) {
			copySize = data.length - size;
			overflowed = true;
		}
		if (copySize > 0) {
			System.arraycopy(bytes, len, data, size, copySize);
		}
		size += index;
	}

	public int getSize() {
		return size;
	}
	
	/**
	 * Copies from offset 0 and sets complete, after which write ignores all further input.
	 */
	public void writeAll(byte[] bytes) {
		write(bytes, bytes.length, -1);
	}

	public byte[] getData() {
		if (size == 0) {
			return null;
		} else {
			return Arrays.copyOf(data, Math.min(size, data.length));
		}
	}

	public boolean isOverflowed() {
		return overflowed;
	}

	public boolean isComplete() {
		return complete;
	}
}
