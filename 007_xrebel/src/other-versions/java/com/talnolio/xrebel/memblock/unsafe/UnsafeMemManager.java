/*
 * Allocates native blocks and enforces memory limits across a tree of managers. Only the root
 * compares usage against the limits: children pass checkLimits up to their parent. replaceBlock
 * adds every size change to the manager and to each ancestor, so the root's allocatedBytes covers
 * the whole tree. Blocks and children are held through weak references. free releases this
 * manager's live blocks, then frees its children outside its own lock, then unregisters from its
 * parent; after that, any allocation or growth through it throws.
 */
package com.talnolio.xrebel.memblock.unsafe;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.FreeMemoryProvider;
import com.talnolio.xrebel.memblock.MemBlock;
import com.talnolio.xrebel.memblock.MemManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import sun.misc.Unsafe;

public final class UnsafeMemManager implements MemManager {

    private static final Logger LOG = LoggerFactory.getLogger("Memory");

    private final int pageSize;

    private final UnsafeMemManager parent; // to provide hierarchy

    public final Unsafe unsafe;

    private final RebelConfiguration config;
    
    private final FreeMemoryProvider systemMemory;

    /** soft limit to ALL memory of this and all children managers, in bytes */
    private final long softLimit;

    /**
     * If the soft limit is reached, off-heap memory will
     * be allocated only if there's at least this much system memory left.
     */
    private final long minFreePhysical;

    /** hard limit to ALL memory of this and all children managers, in bytes */
    private final long hardLimit;

    /**
     * Weak references let an unreferenced child be collected; cleared entries are purged in
     * createChild.
     */
    private final List<WeakReference<UnsafeMemManager>> children = Collections.synchronizedList(new LinkedList<WeakReference<UnsafeMemManager>>());

    /**
     * Holds only blocks allocated by this manager itself; ancestors' lists never hold them.
     */
    private final List<WeakReference<MemBlock>> blocks = Collections.synchronizedList(new LinkedList<WeakReference<MemBlock>>());

    /**
     * Includes the bytes of all descendants, since replaceBlock passes each change upward.
     */
    public volatile long allocatedBytes;

    private volatile boolean freed;

    private volatile Throwable freeStackTrace;

    /**
     * Wall-clock milliseconds spent in UnsafeMemBlock.resize, summed by the blocks.
     */
    public volatile long resizeMillis;

    public UnsafeMemManager(UnsafeMemManager parent, Unsafe unsafe, RebelConfiguration config, FreeMemoryProvider systemMemory) {
        this.parent = parent;
        this.unsafe = unsafe;
        this.config = config;
        this.systemMemory = systemMemory;
        // Converts megabytes to bytes, so 512 gives 536870912; -1 gives -1048576, which the > -1
        // tests in checkLimits treat as no limit.
        this.softLimit = config.offHeapSoftLimitMb * 1024L * 1024L;
        this.hardLimit = config.offHeapHardLimitMb * 1024L * 1024L;
        this.minFreePhysical = config.offHeapMinFreePhysicalMb * 1024L * 1024L;
        this.pageSize = computePageSize(parent, unsafe);
    }
    
    private int computePageSize(UnsafeMemManager parent, Unsafe unsafe) {
        int result;
        if (parent != null) {
            result = parent.getPageSize();
        } else {
            int defaultPageSize = 4096;
            int unsafePageSize = unsafe.pageSize();
            // The root uses at least 4096 bytes, or e.g. 16384 if Unsafe reports that; children
            // copy their parent's value, so the whole tree shares one page size.
            result = Math.max(defaultPageSize, unsafePageSize);
            LOG.info("Page size reported by Unsafe is {}, using page size {}", unsafePageSize, result);
        }
        return result;
    }

    /**
     * Allocates a new memory block of given size.
     * 
     * @param numBytes size of block to allocate (in bytes)
     * @return allocated block
     */
    @Override
    public synchronized MemBlock allocate(long numBytes) {
        // The limit check comes first, so a refused request allocates nothing; the new block is
        // then recorded with +numBytes here and in every ancestor.
        checkLimits(numBytes);
        UnsafeMemBlock block = new UnsafeMemBlock(this, this.unsafe, numBytes);
        replaceBlock(null, block, numBytes);
        return block;
    }

    void checkLimits(long numBytes) {
        checkNotFreed();
        // Each level checks that it is not freed on the way up, but only the root compares against
        // limits.
        if (this.parent != null) {
            this.parent.checkLimits(numBytes);
        } else {

            // With a 100 MB hard limit and 99 MB in use, a 2 MB request gives 101 MB and throws.
            long proposed = this.allocatedBytes + numBytes;

            // hard limit reached
            if (hardLimit > -1 && proposed > this.hardLimit) {
                throw new OutOfMemoryError("Won't allocate over " + config.offHeapHardLimitMb + "MB (hard off-heap limit).");
            }

            // soft limit reached
            if (softLimit > -1 && proposed > this.softLimit) {

                // check if we would leave too little free physical memory in system
                long freeMem = this.systemMemory.getFreePhysicalMemory();
                // Passing the soft limit is refused only when minFreePhysical is enabled and free
                // memory is unknown or below it; with minFreePhysical negative, the soft limit
                // never refuses.
                if (minFreePhysical > -1) {
                    // Any negative reading from the provider counts as unknown and refuses.
                    if (freeMem <= -1) {
                        throw new OutOfMemoryError("Won't allocate over " + config.offHeapSoftLimitMb + "MB (soft off-heap limit) with unknown free physical memory.");
                    }
                    if (freeMem < minFreePhysical) {
                        throw new OutOfMemoryError("Won't allocate over " + config.offHeapSoftLimitMb + "MB (soft off-heap limit) with less than " + config.offHeapMinFreePhysicalMb + "MB free physical memory.");
                    }
                }

            }

        }
    }

    private void checkNotFreed() {
        if (this.freed) {
            LOG.error("Memory manager was freed at ", this.freeStackTrace);
            throw new IllegalStateException("This memory manager has already been freed completely and cannot allocate more memory.");
        }
    }

    private synchronized void removeChild(UnsafeMemManager child) {
        for (WeakReference<UnsafeMemManager> ref : this.children) {
            // Matches by identity and removes only the first match.
            if (ref.get() == child) {
                this.children.remove(ref);
                return;
            }
        }
    }

    /**
     * oldBlock is null for a new allocation and newBlock is null for a free. Ancestors receive
     * only the diff, with null blocks, so their own block lists stay untouched.
     */
    synchronized void replaceBlock(MemBlock oldBlock, MemBlock newBlock, long diff) {
        if (oldBlock != null) {
            for (WeakReference<MemBlock> ref : blocks) {
                if (ref.get() == oldBlock) {
                    // Breaking right after the removal stops the loop from going on over a list it
                    // has just changed.
                    blocks.remove(ref);
                    break;
                }
            }
        }
        if (newBlock != null) {
            blocks.add(new WeakReference<MemBlock>(newBlock));
        }
        this.allocatedBytes += diff;
        if (this.parent != null) {
            this.parent.replaceBlock(null, null, diff);
        }
    }

    @Override
    public void free() {
        List<WeakReference<UnsafeMemManager>> childrenCopy;
        synchronized (this) {
            if (this.freed) {
                return;
            }
            this.freed = true;
            this.freeStackTrace = new Throwable();
            // Iterates a copy because each block.free calls back into replaceBlock, which removes
            // from blocks; the lock is reentrant, so that call does not block.
            for (WeakReference<MemBlock> ref : new ArrayList<WeakReference<MemBlock>>(this.blocks)) {
                MemBlock block = ref.get();
                if (block != null) {
                    block.free();
                }
            }
            childrenCopy = new ArrayList<WeakReference<UnsafeMemManager>>(this.children);
        }
        // Children are freed without holding this lock, so locks are only ever taken child-then-parent.
        for (WeakReference<UnsafeMemManager> ref : childrenCopy) {
            UnsafeMemManager child = ref.get();
            if (child != null) {
                // Each child's free calls removeChild here, which changes children; iterating the
                // copy keeps that from disturbing the loop.
                child.free();
            }
        }
        if (this.parent != null) {
            this.parent.removeChild(this);
        }
    }

    @Override
    public long getAllocatedBytes() {
        return this.allocatedBytes;
    }

    @Override
    public synchronized UnsafeMemManager createChild() {
        purgeCollectedChildren();
        UnsafeMemManager child = new UnsafeMemManager(this, this.unsafe, this.config, this.systemMemory);
        this.children.add(new WeakReference<UnsafeMemManager>(child));
        return child;
    }

    private synchronized void purgeCollectedChildren() {
        List<WeakReference<UnsafeMemManager>> remove = new ArrayList<WeakReference<UnsafeMemManager>>();
        for (WeakReference<UnsafeMemManager> ref : this.children) {
            if (ref.get() == null) {
                remove.add(ref);
            }
        }
        for (WeakReference<UnsafeMemManager> ref : remove) {
            this.children.remove(ref);
        }
    }

    @Override
    public int getPageSize() {
        return this.pageSize;
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees any live blocks and children if the manager is collected without an explicit free.
        free();
        super.finalize();
    }
}
