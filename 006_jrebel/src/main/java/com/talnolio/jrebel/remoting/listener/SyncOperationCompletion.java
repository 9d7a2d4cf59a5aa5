package com.talnolio.jrebel.remoting.listener;

import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.metrics.SyncTimer;

/**
 * Records a sync round that uploaded files: the sync counters in the preferences, the sync time
 * in the stats store, the usage statistics and the licence server's redeploy event.
 */
public class SyncOperationCompletion {

  private final RemotingContext context;

  public SyncOperationCompletion(RemotingContext context) {
    this.context = context;
  }

  /**
   * Called only for rounds that uploaded; each call adds one to the sync count.
   */
  public void finishedWithUpload(SyncOperationData data) {
    context.getSyncCounter().increaseSyncCount();
    // The duration comes from the caller, in milliseconds.
    SyncTimer.storeSyncTime(context, data.getSyncTimeMillis());
    context.getStatsAppender().saveSync();
    context.getLicenseServerStatistics().scheduleRemoteReloadEvent();
  }
}
