package com.talnolio.xrebel.objectgraph.flat;

/**
 * Thrown by a snapshot pass as soon as the session's running size passes the configured limit;
 * the snapshot is abandoned.
 */
public class SnapshotThresholdCrossed extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public final long runningTotal;
  public final long maxSize;

  public SnapshotThresholdCrossed(long runningTotal, long maxSize) {
    // The message carries both numbers, so a log line alone shows how far the limit was passed.
    super("Session size " + runningTotal + " crossed the snapshot threshold of " + maxSize);
    this.runningTotal = runningTotal;
    this.maxSize = maxSize;
  }
}
