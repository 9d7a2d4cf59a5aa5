/*
 * Owns a range of native memory from Unsafe, offers range-checked int, long and array access, and
 * reports its size to an UnsafeMemManager. resize reallocates into a new block object and marks
 * this one freed, so any later access through the old object throws. free releases the memory once
 * and reports -size to the manager. Freeing records a throwable that later misuse logs to show
 * where the free happened. Serialization writes the size, the freed flag and either that throwable
 * or every byte; readObject fills a Snapshot2 with fresh memory from the thread's MemContext
 * manager, and readResolve returns a new block built from it.
 */
package com.talnolio.xrebel.memblock.unsafe;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.memblock.MemBlock;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import sun.misc.Unsafe;

public final class UnsafeMemBlock implements MemBlock, Serializable {

    private static final long serialVersionUID = 1L;
    
    private static final transient Logger LOG = LoggerFactory.getLogger("Memory");
    
    // transient because implementing serialization on your own
    private final transient UnsafeMemManager manager;
    
    // transient because implementing serialization on your own
    private final transient Unsafe unsafe;
    
    private final long size;

    /**
     * Package-private so ArrayCopier can address the memory directly.
     */
    final long address;

    private volatile boolean freed;
    
    private volatile Throwable freeStackTrace;
    
    /**
     * Holds the state read by readObject until readResolve builds the real block.
     */
    private Snapshot2 tmp;

    UnsafeMemBlock(UnsafeMemManager manager, Unsafe unsafe, long size) {
        this.manager = manager;
        this.unsafe = unsafe;
        this.size = size;
        this.address = unsafe.allocateMemory(size);
    }
    
    private UnsafeMemBlock(UnsafeMemBlock original, long newSize) {
        this.manager = original.manager;
        this.unsafe = original.unsafe;
        this.size = newSize;
        // reallocateMemory may move the data, so only the new block's address is valid afterwards.
        this.address = unsafe.reallocateMemory(original.address, newSize);
    }

    private UnsafeMemBlock(Snapshot2 from) {
        this.manager = from.manager;
        // a block that was already freed is restored without a manager
        this.unsafe = from.manager != null ? from.manager.unsafe : null;
        this.size = from.size;
        this.address = from.address;
        this.freed = from.freed;
        this.freeStackTrace = from.freeStackTrace;
    }

    @Override
    public long getAddress() {
        return this.address;
    }

    @Override
    public synchronized void free() {
        if (!freed) {
            // The freed check under the lock makes a second call, such as finalize after an
            // explicit free, a no-op.
            this.unsafe.freeMemory(this.address);
            this.manager.replaceBlock(this, null, -size);
            markFreed();
        }
    }
    
    private void markFreed() {
        freed = true;
        freeStackTrace = new FreeMemoryStackTrace();
    }
    
    @Override
    public synchronized UnsafeMemBlock resize(long newSize) {
        if (freed) {
            LOG.error("Memory was freed at ", freeStackTrace);
            throw new IllegalStateException("Accessing freed memory");
        }
        // An equal size returns this block, which stays usable.
        if (newSize == size) {
            // no resize
            return this;
        }
        long start = System.currentTimeMillis();
        long diff = newSize - size;
        // Only growth is checked against limits; shrinking is never refused.
        if (diff > 0) {
            this.manager.checkLimits(diff);
        }
        UnsafeMemBlock newBlock = new UnsafeMemBlock(this, newSize);
        // This block is marked freed only after the new one exists, so a limit error above leaves
        // it usable. The manager then swaps the block in its list and adds diff: shrinking from
        // 4096 to 1024 adds -3072.
        markFreed();
        this.manager.replaceBlock(this, newBlock, diff);
        long took = System.currentTimeMillis() - start;
        this.manager.resizeMillis += took;
        return newBlock;
    }
    
    @Override
    public int getInt(long position) {
        checkRange(position, 4);
        return this.unsafe.getInt(this.address + position);
    }

    @Override
    public void putInt(long position, int x) {
        checkRange(position, 4);
        this.unsafe.putInt(this.address + position, x);
    }

    @Override
    public long getLong(long position) {
        checkRange(position, 8);
        return this.unsafe.getLong(this.address + position);
    }

    @Override
    public void putLong(long position, long x) {
        checkRange(position, 8);
        this.unsafe.putLong(this.address + position, x);
    }

    @Override
    public void getArray(Object array, long position, int length) {
        int width = this.unsafe.arrayIndexScale(array.getClass());
        // Byte range, e.g. 10 ints take 40 bytes; the long cast keeps the product from overflowing
        // int.
        checkRange(position, (long) length * width);
        new ArrayCopier(this.unsafe).readInto(this, position, array, length);
    }
    
    @Override
    public void putArray(Object array, long position, int length) {
        int width = this.unsafe.arrayIndexScale(array.getClass());
        checkRange(position, (long) length * width);
        new ArrayCopier(this.unsafe).writeFrom(array, this, position, length);
    }

    private void checkRange(long position, long amount) {
        if (freed) {
            LOG.error("Memory was freed at ", freeStackTrace);
            throw new IllegalStateException("Accessing freed memory");
        }
        // With size 16, position 12 and amount 4 passes (12 + 4 = 16), while amount 8 throws.
        if (position < 0 || position + amount > size) {
            throw new IllegalStateException("Memory operation out of allocated range");
        }
    }

    @Override
    public long getSize() {
        return this.size;
    }
    
    @Override
    public long getAllocatedBytes() {
        return freed ? 0 : size;
    }

    @Override
    protected void finalize() throws Throwable {
        free();
        super.finalize();
    }

    /*
     * SERIALIZATION BELOW
     */

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(size);
        out.writeBoolean(freed);
        if (freed) {
            out.writeObject(freeStackTrace);
        } else {
            for (long i = 0; i < size; i++) {
                out.writeByte(unsafe.getByte(address + i));
            }
        }
    }
    
    private static class Snapshot2 {
        private long size;
        private long address;
        private boolean freed;
        private Throwable freeStackTrace;
        private UnsafeMemManager manager;
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        tmp = new Snapshot2();
        
        tmp.size = in.readLong();
        tmp.freed = in.readBoolean();
        if (tmp.freed) {
            tmp.freeStackTrace = (Throwable) in.readObject();
        } else {
            // MemContext must hold a manager on this thread before an unfreed block is
            // deserialized. The memory comes straight from Unsafe, not through allocate, so
            // checkLimits and replaceBlock do not run for it.
            tmp.manager = MemContext.get();
            tmp.address = tmp.manager.unsafe.allocateMemory(tmp.size);
            for (long i = 0; i < tmp.size; i++) {
                tmp.manager.unsafe.putByte(tmp.address + i, in.readByte());
            }
        }
    }
    
    private Object readResolve() throws ObjectStreamException {
        // A null snapshot means readObject did not run for this instance.
        if (tmp == null) {
            throw new NotActiveException();
        }
        // The new instance replaces the deserialized one, whose final transient fields were never
        // set.
        return new UnsafeMemBlock(tmp);
    }
}
