/*
 * Holds one session snapshot: its graph, its memory manager, the storage from the snapshot before
 * it and the total size of the root's children. The object count and total size are computed once
 * in the constructor, and a graph with no root children is cleared at once. getTraversal builds a
 * traversal over the earlier storage on first use. releaseResources frees the graph memory, that
 * storage and the traversal's object table, and dispose also releases the memory manager.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.ObjectEntry;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.objectgraph.flat.FlatGraph;
import com.talnolio.xrebel.objectgraph.flat.FlatStorage;
import com.talnolio.xrebel.objectgraph.flat.FlatTraversal;
import com.talnolio.xrebel.objectgraph.flat.FlatTreeNode;
import com.talnolio.xrebel.objectgraph.flat.ObjectTable;
import com.talnolio.xrebel.objectgraph.flat.ReprOptions;
import com.talnolio.xrebel.sdk.session.SnapshotStats;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class Snapshot {
  /**
   * Ids start at 1 and rise by one per snapshot across the process.
   */
  private static final AtomicLong idSequence = new AtomicLong(1);

  public final long snapshotId;
  public final MemManager memManager;
  public final ReprOptions reprOptions;
  public final FlatGraph stackData;
  private final int objectCount;
  private final long totalSize;
  public SnapshotStats stats;

  private final FlatStorage flatData;
  private final long baseSize;
  private FlatTraversal traversal;

  public Snapshot(MemManager memManager, FlatStorage flatData, long baseSize, FlatGraph stackData, ReprOptions reprOptions) {
    this.memManager = memManager;

    this.snapshotId = idSequence.getAndIncrement();
    this.baseSize = baseSize;
    this.flatData = flatData;
    this.stackData = stackData;
    FlatTreeNode root = new FlatTreeNode(stackData, 0);
    objectCount = root.getChildCount();
    totalSize = sumRootSizes(root);
    // release the stack data when there are no root children
    if (objectCount == 0) {
      // With no root children the graph is cleared at once; totalSize is then 0.
      stackData.clear();
    }
    this.reprOptions = reprOptions;
  }

  public FlatTraversal getTraversal() {
    // Built on first call, and only when earlier storage exists; otherwise it stays null. The
    // object table gets one slot per object in the graph.
    if (traversal == null && flatData != null) {
      traversal = new FlatTraversal(flatData, new ObjectTable(stackData.objects.length, this.memManager));
    }

    return traversal;
  }

  public int getObjectCount() {
    return objectCount;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public long getSizeDelta() {
    // Without earlier storage the delta is 0, not the full size.
    if (flatData != null) {
      return totalSize - baseSize;
    }
    return 0;
  }

  /**
   * Adds the sizes of all the root's children, listed with a null table.
   */
  public static long sumRootSizes(FlatTreeNode root) {
    List<ObjectEntry> list = root.getChildRange(0, root.getChildCount(), null);
    long sum = 0;
    for (ObjectEntry e : list) {
      sum += e.node.getSize();
    }
    return sum;
  }

  public void dispose() {
    releaseResources();

    memManager.release();
  }

  public void releaseResources() {
    if (stackData != null) {
      if (stackData.memory != null) {
        stackData.memory.release();
        stackData.clear();
      }
    }

    if (flatData != null) {
      flatData.release();
    }

    if (traversal != null) {
      traversal.objectTable.release();
    }
  }

  /**
   * Sum of the earlier storage, the object table when a traversal was built, and the graph; any
   * missing part counts as 0.
   */
  public long getFootprint() {
    long size1 = 0;
    if (flatData != null) {
      size1 = flatData.getFootprint();
    }
    long size2 = 0;
    if (traversal != null) {
      size2 = traversal.objectTable.getFootprint();
    }
    long size3 = stackData.getFootprint();
    return size3 + size2 + size1;
  }

  /**
   * The storage is allocated in this snapshot's memory manager.
   */
  public FlatStorage createFlatData() {
    return stackData.createStorage(memManager);
  }
}
