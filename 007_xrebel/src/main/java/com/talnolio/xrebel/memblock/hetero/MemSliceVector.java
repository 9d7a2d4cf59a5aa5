/*
 * Packs variable-sized slices back to back in one growable MemBlock and hands them out by index.
 * Each slice is a 4-byte int header holding the requested size, followed by the data padded to a
 * multiple of 4. The addresses vector records each slice's header offset, so a slice's index is
 * its position in that vector. allocate grows the block when needed, writes the header and returns
 * a view; getSlice rebuilds the view from the header; trim shrinks the block to the bytes in use.
 */
package com.talnolio.xrebel.memblock.hetero;

import com.talnolio.xrebel.memblock.LongVector;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.MemBlock;
import com.talnolio.xrebel.memblock.MemRegion;

import java.io.Serializable;

public final class MemSliceVector implements MemRegion, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Growth step in bytes, taken from the manager's page size.
     */
    private final long growthSize;

    private volatile MemBlock mem;

    /** always points at the beginning of the next slice, initially 0 */
    private volatile long lastOffset = 0;

    private final LongVector addresses;

    /**
     * @param manager memory manager
     * @param initialSlices initial number of pre-reserved slices
     * @param initialBytes initial pre-reserved bytes
     */
    public MemSliceVector(MemManager manager, int initialSlices, long initialBytes) {
        this.growthSize = manager.getPageSize();
        this.mem = manager.allocate(initialBytes);
        this.addresses = new LongVector(manager, initialSlices);
    }

    /** @return index of the new slice together with a view of it */
    public Allocation allocate(int size) {
        // A size of 10 pads to 12 and, with the header, takes 16 bytes.
        long neededBytes = size;
        // round up to 4-byte alignment
        long above4 = neededBytes % 4;
        if (above4 != 0) {
            neededBytes += 4 - above4;
        }
        // add room for length int field
        neededBytes += 4;

        long allocEnd = lastOffset + neededBytes;
        long oldSize = mem.getSize();
        if (allocEnd > oldSize) {
            long amountNeeded = allocEnd - oldSize;
            // Grows by enough whole pages to cover the shortfall, but never by fewer than four:
            // with 4096-byte pages, size 8192 and end 8200, the 8-byte shortfall needs one page,
            // so the block becomes 8192 + 4 * 4096 = 24576.
            long newSize = oldSize + growthSize * Math.max(4, (long) Math.ceil((double) amountNeeded / growthSize));
            mem = mem.resize(newSize);
        }
        addresses.add(lastOffset);
        // The header keeps the unpadded size, so the slice length excludes padding.
        mem.putInt(lastOffset, size);
        lastOffset += neededBytes;
        int index = addresses.size() - 1;
        return new Allocation(index, getSlice(index));
    }

    public MemSlice getSlice(int index) {
        long addr = addresses.get(index);
        return new MemSlice(mem, addr + 4, mem.getInt(addr));
    }

    public void trim() {
        addresses.trim();
        mem = mem.resize(lastOffset);
    }

    @Override
    public void free() {
        addresses.free();
        mem.free();
    }

    @Override
    public long getAllocatedBytes() {
        return addresses.getAllocatedBytes() + mem.getAllocatedBytes();
    }

    public int getCount() {
        return addresses.size();
    }
    
    public long getLastOffset() {
        return lastOffset;
    }
    
    public static final class Allocation {
        public final int index;
        public final MemSlice slice;
        public Allocation(int index, MemSlice slice) {
            this.index = index;
            this.slice = slice;
        }
    }
}
