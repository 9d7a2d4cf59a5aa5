package com.talnolio.xrebel.sdk.session;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.unsafe.UnsafeMemManager;
import com.talnolio.xrebel.objectgraph.flat.SinglePass;
import com.talnolio.xrebel.session.Snapshot;
import com.talnolio.xrebel.stats.StatsManager;

/**
 * Timings and counts for one session snapshot; the clock starts in the constructor, so create it
 * just before the snapshot is taken.
 */
public class SnapshotStats {

  private static final Logger log = LoggerFactory.getLogger("Session");

  /** Time at which taking the snapshot started */
  private final transient long startTime;

  /** Time spent in total */
  public long timeTotal;
  /** How much of this time was spent summing sizes. */
  public long timeSumSizes;
  /** How much of this time was spent on compacting */
  public long timeCompact;
  /** How much of this time was spent resizing */
  public long timeResize;
  /** How much of this time was spent resizing off-heap memory */
  public long timeResizeOffHeap;

  /** Size of snapshot which is returned by getSize() */
  public long size;
  /** Number of attributes in the new session */
  public int numAttributes;
  /** Number of objects in the new session. */
  public int numObjects;
  /** Number of primitive field values in the new session.  */
  public int numPrimitives;

  /** Root memory manager, used to report total off-heap usage. */
  private final transient MemManager rootMemm;
  /** A reference to a StatsManager */
  private final StatsManager statsManager;

  public SnapshotStats(MemManager rootMemm, StatsManager statsManager) {
    this.rootMemm = rootMemm;
    this.startTime = System.currentTimeMillis();
    this.statsManager = statsManager;
    log.debug("Taking session snapshot...");
  }

  /**
   * Call once, after the snapshot pass has finished; every time is in milliseconds taken from
   * System.currentTimeMillis.
   */
  public final void snapshotTaken(Snapshot snapshot, SinglePass pass) {
    long endTime = System.currentTimeMillis();
    timeTotal = endTime - startTime;
    // Only the sizing pass. Example: pass from 1000 to 1040 with the snapshot ending at 1100 gives
    // 40 ms summing and 60 ms compacting.
    timeSumSizes = pass.passEndMillis - pass.passStartMillis;
    // Compacting is counted as everything after the pass ended, so timeSumSizes plus timeCompact
    // equals only the time from the pass start, not timeTotal.
    timeCompact = endTime - pass.passEndMillis;
    timeResize = snapshot.resizeMemory.reallocTime;
    // Only UnsafeMemManager keeps a realloc time; any other manager reports 0.
    timeResizeOffHeap = snapshot.offHeapMemory instanceof UnsafeMemManager ? ((UnsafeMemManager)snapshot.offHeapMemory).reallocTime : 0; 

    log.debug("Time spent taking session snapshot: " + timeTotal + " ms");
    log.debug(" - incl. time spent summing sizes : " + timeSumSizes + " ms");
    log.debug(" - incl. time spent compacting    : " + timeCompact + " ms");
    log.debug(" - incl. time spent resizing      : " + timeResize + " ms");
    log.debug(" - incl. time spent resizing off-h: " + timeResizeOffHeap + " ms");

    // compute size of the data of the snapshot
    size = snapshot.getSize();
    // The size is recorded in StatsManager on every call, not only when debug logging is on.
    statsManager.record("SESSION_SIZE", size);
    
    numAttributes = snapshot.getAttributeCount();
    numObjects = snapshot.memManager.getObjectCount();
    numPrimitives = snapshot.memManager.getPrimitiveCount();
    // The text is built even when debug is off, at the cost of the string work.
    String nfo = "";
    nfo += "obj: " + numObjects;
    nfo += ", prim: " + numPrimitives;
    nfo += ", attr: " + numAttributes;
    nfo += ", size: " + size;
    log.debug(nfo);

    log.debug("Off-heap memory used for new snapshot after compacting: " + snapshot.memManager.getAllocated());
    log.debug("Off-heap memory used for the new + old + diff: " + snapshot.getOffHeapDiff());
    log.debug("Off-heap memory used in total: " + rootMemm.getAllocated());
  }

}
