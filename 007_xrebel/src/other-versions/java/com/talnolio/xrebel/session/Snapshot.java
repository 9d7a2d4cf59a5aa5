package com.talnolio.xrebel.session;

import com.talnolio.xrebel.EntryRef;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.objgraph.flat.FlatConfig;
import com.talnolio.xrebel.objgraph.flat.FlatGraph;
import com.talnolio.xrebel.objgraph.flat.FlatNode;
import com.talnolio.xrebel.objgraph.flat.FlatObjectStore;
import com.talnolio.xrebel.objgraph.flat.FlatValueStore;
import com.talnolio.xrebel.objgraph.flat.ReferenceLinker;
import com.talnolio.xrebel.sdk.session.SnapshotStats;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents Java VM heap at a given moment of time
 */
public final class Snapshot {

  /**
   * Counter incremented sequentially to designate snapshots
   */
  private static final AtomicLong idCounter = new AtomicLong();

  /**
   * Identification number of this snapshot
   */
  public final long snapshotId;

  /**
   * Stored heap snapshot in flat representation
   */
  public final FlatGraph flatHeap;

  /**
   * Number of roots present in the snapshot
   */
  private final int rootCount;

  /**
   * Size of all object graphs reachable from all roots at the time of the
   * snapshot
   */
  private final long totalSize;

  /**
   * Baseline size the delta is measured against
   */
  private final long baseline;

  /**
   * Snapshot statistics
   */
  public SnapshotStats stats;

  /**
   * Memory backed object store, may be null
   */
  private final FlatObjectStore memory;

  /**
   * Lazily created linker used to link diff object graphs
   */
  private ReferenceLinker diff;

  /**
   * Memory manager used to allocate objects related to the diff.
   */
  public final MemManager memManager;

  /**
   * A model object describing roots selected for the snapshot.
   */
  public final FlatConfig roots;

  public Snapshot(MemManager memManager, FlatObjectStore memory, long baseline, FlatGraph flatHeap, FlatConfig roots) {
    this.memManager = memManager;
    // Ids start at 1 and stay unique across threads for the life of the process.
    this.snapshotId = idCounter.incrementAndGet();
    this.baseline = baseline;
    this.memory = memory;
    this.flatHeap = flatHeap;

    // initialize snapshot statistics
    final FlatNode topEdge = new FlatNode(flatHeap, 0);
    this.rootCount = topEdge.getChildCount();
    this.totalSize = sumSizes(topEdge);
    // An empty snapshot needs no representations, so they are compacted right away.
    if (this.rootCount == 0) {
      flatHeap.compactReprs();
    }

    this.roots = roots;
  }

  /**
   * Get the diff
   */
  public ReferenceLinker getDiff() {
    // Without a memory store there is nothing to diff against, so this keeps returning null.
    if (this.diff == null && this.memory != null) {
      // Value store is sized to the object count so it can hold one row per heap index.
      this.diff = new ReferenceLinker(this.memory, new FlatValueStore(this.flatHeap.objects.length, memManager));
    }
    return this.diff;
  }

  /**
   * Amount of 'root' edges in snapshot.
   */
  public int getRootCount() {
    return this.rootCount;
  }

  /**
   * Total amount of bytes accounted for by snapshot
   */
  public long getTotalSize() {
    return this.totalSize;
  }

  /**
   * Get memory usage delta relative baseline given during construction
   */
  public long getDelta() {
    // Without a memory store the delta is always 0, whatever the baseline.
    return this.memory != null ? this.totalSize - this.baseline : 0;
  }

  /**
   * Sums the sizes of the direct children only, since each root's size already covers its
   * reachable graph.
   */
  public static long sumSizes(FlatNode topEdge) {
    final List<EntryRef> entries = topEdge.getEntries(0, topEdge.getChildCount(), null);
    long sum = 0;
    for (EntryRef entry : entries) {
      sum += entry.parent.getSize();
    }
    return sum;
  }

  /**
   * Free all resources allocated for this snaphsot
   */
  public void release() {
    releaseCaches();
    // Caches are flushed before the manager frees the memory that backs them.
    this.memManager.release();
  }

  /**
   * Flush and free any expandable cache structure.
   */
  public void releaseCaches() {
    if (this.memory != null) {
      this.memory.flush();
    }
    if (this.diff != null) {
      this.diff.state.trim();
    }
  }

  public long getMemoryUsage() {
    long memoryUsage = this.memory != null ? this.memory.getSize() : 0;
    long diffUsage = this.diff != null ? this.diff.state.getMemoryUsage() : 0;
    // Counts the flat heap, the diff state if created, and the memory store if present.
    return this.flatHeap.getMemoryUsage() + diffUsage + memoryUsage;
  }

  /**
   * Builds the flat heap into a store allocated by the memory manager
   */
  public FlatObjectStore buildMemory() {
    return this.flatHeap.toFrozen(memManager);
  }
}
