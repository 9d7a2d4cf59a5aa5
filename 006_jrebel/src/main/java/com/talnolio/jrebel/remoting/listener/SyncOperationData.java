package com.talnolio.jrebel.remoting.listener;

/**
 * What is known of a finished sync round with uploads.
 */
public class SyncOperationData {

  /**
   * Duration of the round in milliseconds, as stored by SyncTimer.
   */
  private final long syncTimeMillis;

  public SyncOperationData(long syncTimeMillis) {
    this.syncTimeMillis = syncTimeMillis;
  }

  public long getSyncTimeMillis() {
    return syncTimeMillis;
  }
}
