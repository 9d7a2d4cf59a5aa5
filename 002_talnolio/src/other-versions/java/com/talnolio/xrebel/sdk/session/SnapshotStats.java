/*
 * Measures one session snapshot: the constructor starts the clock and logs at debug level, and
 * snapshotTaken, called once the snapshot exists, fills the public timing and count fields, logs
 * them and records the size as a SESSION_SIZE metric. Times are wall-clock milliseconds, so the
 * constructor must run before snapshot work begins for timeTotal to cover all of it.
 */
package com.talnolio.xrebel.sdk.session;

import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.unsafe.UnsafeMemBlock;
import com.talnolio.xrebel.og.flat.SinglePass;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.session.Snapshot;
import com.talnolio.xrebel.stats.StatsManager;

public class SnapshotStats {

  private static final Logger log = LoggerFactory.getLogger("Session");

  /**
   * Read only in snapshotTaken as the start of timeTotal; transient keeps it out of Java
   * serialization.
   */
  private transient final long startTime;

  public long timeTotal;
  public long timeSumSizes;
  public long timeCompact;
  public long timeResize;
  public long timeResizeOffHeap;

  public long size;
  public int numAttributes;
  public int numObjects;
  public int numPrimitives;

  private final transient MemManager rootMemm;
  private final StatsManager statsManager;

  public SnapshotStats(MemManager rootMemm, StatsManager statsManager) {
    this.rootMemm = rootMemm;
    this.startTime = System.currentTimeMillis();
    this.statsManager = statsManager;

    log.debug("Taking session snapshot...");
  }

  public final void snapshotTaken(Snapshot snapshot, SinglePass singlePass) {
    final long now = System.currentTimeMillis();

    // Compute and print statistics about the operation
    this.timeTotal = now - this.startTime;
    // Summing lasts from the pass start until compaction begins; a pass starting at 1000 ms and
    // compacting at 1040 ms gives 40.
    this.timeSumSizes = singlePass.compactStartTime - singlePass.passStartTime;
    // Compaction is counted up to now, so timeSumSizes plus timeCompact equals now minus
    // passStartTime, and timeTotal exceeds that sum by the gap between construction and the pass
    // start.
    this.timeCompact = now - singlePass.compactStartTime;
    this.timeResize = snapshot.resizeStats.resizeTime;
    // Only an UnsafeMemBlock tracks off-heap resize time; any other block type reports 0.
    this.timeResizeOffHeap = snapshot.memBlock instanceof UnsafeMemBlock ? ((UnsafeMemBlock)snapshot.memBlock).resizeTime : 0;

    log.debug("Time spent taking session snapshot: " + this.timeTotal + " ms");
    log.debug(" - incl. time spent summing sizes : " + this.timeSumSizes + " ms");
    log.debug(" - incl. time spent compacting    : " + this.timeCompact + " ms");
    log.debug(" - incl. time spent resizing      : " + this.timeResize + " ms");
    log.debug(" - incl. time spent resizing off-h: " + this.timeResizeOffHeap + " ms");

    // Computed once, then reused for the metric and the summary log line below.
    this.size = snapshot.computeSize();
    statsManager.recordMetric("SESSION_SIZE", this.size);

    this.numAttributes = snapshot.countAttributes();
    this.numObjects = snapshot.heap.countObjects();
    this.numPrimitives = snapshot.heap.countPrimitives();

    String logStr = "";
    logStr += "obj: " + this.numObjects;
    logStr += ", prim: " + this.numPrimitives;
    logStr += ", attr: " + this.numAttributes;
    logStr += ", size: " + this.size;

    log.debug(logStr);
    log.debug("Off-heap memory used for new snapshot after compacting: " + snapshot.heap.offHeapUsed());
    log.debug("Off-heap memory used for the new + old + diff: " + snapshot.offHeapUsedWithDiff());
    log.debug("Off-heap memory used in total: " + this.rootMemm.getUsedMemory());
  }
}
