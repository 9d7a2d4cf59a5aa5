package com.talnolio.xrebel.session;

import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.objectgraph.flat.FlatGraph;
import com.talnolio.xrebel.objectgraph.flat.FlatNode;
import com.talnolio.xrebel.objectgraph.flat.GraphBlacklist;
import com.talnolio.xrebel.objectgraph.flat.ReprTags;
import com.talnolio.xrebel.objectgraph.flat.ResourceList;
import com.talnolio.xrebel.sdk.session.SnapshotStats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One walk of a session's attributes: the graph, the memory that holds it and what was kept of
 * the snapshot before it. The root's entries are the attributes.
 */
public final class Snapshot {

  private static final AtomicLong ids = new AtomicLong();

  public final long id;
  public final MemManager memManager;
  public final FlatGraph graph;
  public final GraphBlacklist blacklist;
  public SnapshotStats stats;

  private final ResourceList previous;
  private final long baseline;
  private final int rootCount;
  private final long totalSize;

  public Snapshot(MemManager memManager, ResourceList previous, long baseline, FlatGraph graph, GraphBlacklist blacklist) {
    // ids start at 1 and are unique in the process
    this.id = ids.incrementAndGet();
    this.memManager = memManager;
    this.previous = previous;
    this.baseline = baseline;
    this.graph = graph;
    this.blacklist = blacklist;
    FlatNode root = new FlatNode(graph, 0);
    this.rootCount = root.getEntries().size();
    this.totalSize = sumRootSizes(root);
  }

  /**
   * Sums the retained sizes of the root's entries; each covers the graph first reached through it.
   */
  public static long sumRootSizes(FlatNode root) {
    long sum = 0;
    for (FlatNode.Entry e : root.getEntries()) {
      if (ReprTags.isHeapRef(e.slot)) {
        sum += root.graph.getSize(e.slot);
      }
    }
    return sum;
  }

  public ResourceList takeResources() {
    return new ResourceList(new FlatNode(graph, 0));
  }

  public int getRootCount() {
    return rootCount;
  }

  public long getTotalSize() {
    return totalSize;
  }

  /**
   * The change against the snapshot before; 0 when there was none.
   */
  public long getSizeDelta() {
    return previous != null ? totalSize - baseline : 0;
  }

  /**
   * The change of a root entry's size against the snapshot before; 0 when there was none.
   */
  public long getRootDiff(String name, long size) {
    return previous != null ? previous.diff(name, size) : 0;
  }

  public long getMemoryUsage() {
    return memManager.getAllocated();
  }

  public void release() {
    if (previous != null) {
      previous.release();
    }
    memManager.free();
  }
}
