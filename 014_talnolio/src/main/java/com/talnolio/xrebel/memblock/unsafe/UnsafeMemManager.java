/*
 * Allocates native memory blocks and keeps a tree of managers whose byte counts roll up to the
 * root, where the off-heap limits are enforced. A block reports each allocation, resize and free
 * through trackBlock, which adjusts allocated here and in every ancestor. Allocation and tracking
 * both lock on the root, so the whole tree shares one lock. Freeing a manager frees its live
 * blocks and then its children, and detaches it from its parent; after that, checkLimits rejects
 * any further allocation. Blocks and children are held through weak references, so unreachable
 * ones can be collected and finalized.
 */
package com.talnolio.xrebel.memblock.unsafe;

import com.talnolio.xrebel.LongValueProvider;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.memblock.MemBlock;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.unsafe.UnsafeUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@Singleton
public final class UnsafeMemManager implements MemManager {
  private static final Logger log = LoggerFactory.getLogger("Memory");

  /**
   * Set once at construction: inherited from the parent, or at the root the larger of 4096 and the
   * page size UnsafeUtil reports.
   */
  private final int pageSize;

  private final UnsafeMemManager parent;
  private final RebelConfiguration configuration;
  private final LongValueProvider physicalMemory;

  /**
   * The three limits are converted from megabytes to bytes, so 512 MB becomes 536870912. A
   * negative setting switches a limit off, because checkLimits applies only values above -1.
   */
  private final long minFreePhysical;
  private final long softLimit;
  private final long hardLimit;

  private final List<WeakReference<UnsafeMemManager>> children = Collections
      .synchronizedList(new LinkedList<WeakReference<UnsafeMemManager>>());
  private final List<WeakReference<MemBlock>> blocks = Collections
      .synchronizedList(new LinkedList<WeakReference<MemBlock>>());

  /**
   * Bytes currently counted for this manager and all its descendants, because trackBlock passes
   * each change up the chain.
   */
  public volatile long allocated;
  private volatile boolean freed;
  private volatile Throwable freeStackTrace;
  public volatile long reallocTime;

  @Inject
  public UnsafeMemManager(RebelConfiguration configuration, LongValueProvider physicalMemory) {
    this.parent = null;
    this.configuration = configuration;
    this.physicalMemory = physicalMemory;

    this.softLimit = configuration.offHeapSoftLimitMb * 1024L * 1024L;
    this.hardLimit = configuration.offHeapHardLimitMb * 1024L * 1024L;
    this.minFreePhysical = configuration.minFreePhysicalMemoryMb * 1024L * 1024L;

    this.pageSize = computePageSize(parent);
  }

  /**
   * Used by createChild; the child reads the same configuration, but checkLimits consults limits
   * only at the root.
   */
  public UnsafeMemManager(UnsafeMemManager parent, RebelConfiguration configuration, LongValueProvider physicalMemory) {
    this.parent = parent;
    this.configuration = configuration;
    this.physicalMemory = physicalMemory;

    this.softLimit = configuration.offHeapSoftLimitMb * 1024L * 1024L;
    this.hardLimit = configuration.offHeapHardLimitMb * 1024L * 1024L;
    this.minFreePhysical = configuration.minFreePhysicalMemoryMb * 1024L * 1024L;

    this.pageSize = computePageSize(parent);
  }

  private int computePageSize(UnsafeMemManager parent) {
    if (parent != null) {
      return parent.getPageSize();
    }

    int minPageSize = 4096;
    int defaultPageSize = UnsafeUtil.pageSize();
    int pageSize = Math.max(minPageSize, defaultPageSize);

    log.info("Page size reported by Unsafe is {}, using page size {}", defaultPageSize, pageSize);

    return pageSize;
  }

  @Override
  public MemBlock allocate(long size) {
    // Locking the root makes the limit check and the tracking one step, so two allocations in the
    // tree cannot each pass a check that together they would fail.
    synchronized (root()) {
      checkLimits(size);
      UnsafeMemBlock block = new UnsafeMemBlock(this, size);
      trackBlock(null, block, size);

      return block;
    }
  }

  private UnsafeMemManager root() {
    return parent == null ? this : parent.root();
  }

  /**
   * Each manager on the path must not be freed, and the root decides, since its allocated already
   * includes every descendant. With a 100 MB hard limit, 90 MB allocated plus a 20 MB request
   * gives 110 MB and fails. Past the soft limit alone, the request fails when free physical memory
   * is unknown (-1 or below) or under the minimum, unless the minimum is switched off.
   */
  void checkLimits(long size) {
    checkNotFreed();
    if (parent != null) {
      parent.checkLimits(size);
    } else {
      long total = allocated + size; // local counter

      if (hardLimit > -1 && total > hardLimit) {
        throw new OutOfMemoryError("Won't allocate over " + configuration.offHeapHardLimitMb + "MB (hard off-heap limit).");
      } else if (softLimit > -1 && total > softLimit) {
        long free = physicalMemory.getValue();

        if (minFreePhysical > -1) {
          if (free <= -1) {
            throw new OutOfMemoryError("Won't allocate over " + configuration.offHeapSoftLimitMb
                + "MB (soft off-heap limit) with unknown free physical memory.");
          } else if (free < minFreePhysical) {
            throw new OutOfMemoryError("Won't allocate over " + configuration.offHeapSoftLimitMb + "MB (soft off-heap limit) with less than "
                + configuration.minFreePhysicalMemoryMb + "MB free physical memory.");
          }
        }
      }
    }
  }

  private void checkNotFreed() {
    if (freed) {
      log.error("Memory manager was freed at ", freeStackTrace);
      throw new IllegalStateException("This memory manager has already been freed completely and cannot allocate more memory.");
    }
  }

  private synchronized void removeChild(UnsafeMemManager child) {
    for (WeakReference<UnsafeMemManager> r : children) {
      if (r.get() == child) {
        children.remove(r);
        return;
      }
    }
  }

  /**
   * Replaces old with block in this manager's weak list, adds change to allocated, then passes
   * only the count change to the parent. Blocks are thus listed in their owning manager but
   * counted in every ancestor. Either block argument may be null: allocate passes no old block,
   * and a freed block passes no new one.
   */
  void trackBlock(MemBlock old, MemBlock block, long change) {
    synchronized (root()) {
      if (old != null) {
        for (WeakReference<MemBlock> r : blocks) {
          if (r.get() == old) {
            blocks.remove(r);
            break;
          }
        }
      }

      if (block != null) {
        blocks.add(new WeakReference<MemBlock>(block));
      }

      allocated += change;

      if (parent != null) {
        parent.trackBlock(null, null, change);
      }
    }
  }

  @Override
  public void free() {
    synchronized (root()) {
      if (!freed) {
        freed = true;
        freeStackTrace = new Throwable();
        // Iterates over a copy because each block's free calls back into trackBlock, which removes
        // entries from blocks.
        for (WeakReference<MemBlock> r : new ArrayList<WeakReference<MemBlock>>(blocks)) {
          MemBlock b = r.get();
          if (b != null) {
            b.free();
          }
        }

        // Copies the list again because a child's free calls removeChild on this manager.
        for (WeakReference<UnsafeMemManager> r : new ArrayList<WeakReference<UnsafeMemManager>>(children)) {
          UnsafeMemManager c = r.get();
          if (c != null) {
            c.free();
          }
        }

        if (parent != null) {
          parent.removeChild(this);
        }
      }
    }
  }

  @Override
  public long getAllocated() {
    return allocated;
  }

  /**
   * Prunes cleared weak references first, so the child list does not keep growing with collected
   * managers.
   */
  @Override
  public synchronized UnsafeMemManager createChild() {
    removeDeadChildren();

    UnsafeMemManager m = new UnsafeMemManager(this, configuration, physicalMemory);
    children.add(new WeakReference<UnsafeMemManager>(m));
    return m;
  }

  private synchronized void removeDeadChildren() {
    List<WeakReference<UnsafeMemManager>> dead = new ArrayList<WeakReference<UnsafeMemManager>>();
    for (WeakReference<UnsafeMemManager> r : children) {
      if (r.get() == null) {
        dead.add(r);
      }
    }

    for (WeakReference<UnsafeMemManager> d : dead) {
      children.remove(d);
    }
  }

  @Override
  public int getPageSize() {
    return pageSize;
  }

  @Override
  protected void finalize() throws Throwable {
    free();
    super.finalize();
  }
}
