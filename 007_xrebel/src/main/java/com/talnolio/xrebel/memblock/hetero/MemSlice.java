/*
 * Presents a window of another MemView that starts at a fixed byte offset: every read and write
 * adds that offset to its position and passes the call to the underlying view, and getSize reports
 * the window's own length, not the size of the underlying view.
 */
package com.talnolio.xrebel.memblock.hetero;

import com.talnolio.xrebel.memblock.MemView;

public final class MemSlice implements MemView {

    private final MemView block;

    private final long offset;

    private final long length;

    public MemSlice(MemView block, long offset, long deserSize) {
        this.block = block;
        this.offset = offset;
        this.length = deserSize;
    }

    @Override
    public long getAddress() {
        // The window's absolute address: a block at address A with offset 4 gives A + 4.
        return block.getAddress() + offset;
    }

    @Override
    public long getSize() {
        return length;
    }
    
    @Override
    public int getInt(long position) {
        return block.getInt(offset + position);
    }
    
    @Override
    public void putInt(long position, int value) {
        block.putInt(offset + position, value);
    }
    
    @Override
    public long getLong(long position) {
        return block.getLong(offset + position);
    }
    
    @Override
    public void putLong(long position, long value) {
        block.putLong(offset + position, value);
    }
    
    @Override
    public void putArray(Object array, long position, int length) {
        block.putArray(array, offset + position, length);
    }
    
    @Override
    public void getArray(Object array, long position, int length) {
        block.getArray(array, offset + position, length);
    }
}
