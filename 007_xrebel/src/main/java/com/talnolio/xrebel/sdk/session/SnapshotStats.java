package com.talnolio.xrebel.sdk.session;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.objectgraph.flat.SinglePass;
import com.talnolio.xrebel.session.Snapshot;
import com.talnolio.xrebel.stats.StatsManager;

/**
 * Timing and size figures for one session snapshot; the clock starts when this object is
 * constructed.
 */
public class SnapshotStats {

  private static final Logger log = LoggerFactory.getLogger("Session");

  private final transient long startTime;

  // timings
  public long timeTotal; // total time spent in taking snapshot
  public long timeSumSizes; // part of total time spent in summing sizes
  public long timeCompact; // part of total time spent in compact
  public long timeResize; // part of total time spent in reallocating memory
  public long timeResizeOffHeap; // part of total time spent in resizing off-heap memory

  // sizes
  public long size; // total size of current snapshot
  public int numAttributes; // number of attributes
  public int numObjects; // total number of objects
  public int numPrimitives; // total number of primitives

  // memory manager that handles off-heap memory
  private final transient MemManager rootMemm;
  private final StatsManager statsManager;

  public SnapshotStats(MemManager rootMemm, StatsManager statsManager) {
    // memory manager off-heap
    this.rootMemm = rootMemm;
    this.startTime = System.currentTimeMillis();
    this.statsManager = statsManager;
    log.debug("Taking session snapshot...");
  }

  public final void snapshotTaken(Snapshot snapshot, SinglePass pass) {
    long now = System.currentTimeMillis();

    // calculate timings
    timeTotal = now - startTime;
    timeSumSizes = pass.passEndMillis - pass.passStartMillis;
    // Compaction counts from the end of the size-summing pass to now. For example, start 0, pass
    // end 120, now 150 gives total 150, sums 30 less than total, compact 30.
    timeCompact = now - pass.passEndMillis;
    timeResize = snapshot.graph.resizeMillis;

    log.debug("Time spent taking session snapshot: " + timeTotal + " ms");
    log.debug(" - incl. time spent summing sizes : " + timeSumSizes + " ms");
    log.debug(" - incl. time spent compacting    : " + timeCompact + " ms");
    log.debug(" - incl. time spent resizing      : " + timeResize + " ms");
    log.debug(" - incl. time spent resizing off-h: " + timeResizeOffHeap + " ms");

    // calculate sizes
    size = snapshot.getTotalSize();
    // Only the total size is sent to the stats manager; the rest is kept in fields and logged.
    statsManager.recordSample("SESSION_SIZE", size);

    numAttributes = snapshot.getRootCount();
    numObjects = snapshot.graph.getObjectCount();
    numPrimitives = snapshot.graph.getPrimitiveCount();

    // log sizes
    String msg = "";
    msg += "obj: " + numObjects;
    msg += ", prim: " + numPrimitives;
    msg += ", attr: " + numAttributes;
    msg += ", size: " + size;
    log.debug(msg);

    // These three figures progress from the new graph alone, to new plus old plus diff, to
    // everything under the root manager.
    log.debug("Off-heap memory used for new snapshot after compacting: " + snapshot.graph.getUsedMemory());
    log.debug("Off-heap memory used for the new + old + diff: " + snapshot.getMemoryUsage());
    log.debug("Off-heap memory used in total: " + rootMemm.getAllocated());
  }
}
