/*
 * Hands MetricsStatisticsProvider's writeRemoteSync to the shared scheduler's executor, so
 * saveSync returns without waiting for the write.
 */
package com.talnolio.jrebel.remoting.metrics;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class RemoteSyncStatsAppender {

  public void saveSync() {
    SharedScheduler.getExecutor().execute(MetricsStatisticsProvider.getInstance()::writeRemoteSync);
  }
}
