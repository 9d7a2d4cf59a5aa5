/*
 * Summarises stored remote sync durations for the stats report. storeSyncTime appends one duration
 * to the context's RemoteSyncStatsStore. getProps reads all stored durations and derives mean,
 * median and standard deviation in seconds. The callback from getMessagingCallback deletes the
 * store after a report is sent, so each report covers only the syncs since the previous one.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.util.MathsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SyncTimer {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SyncTimer.class);

  private static final String METRICS_KEY_REMOTE_SYNC_TIME_MEAN = "remote.sync-time.mean";
  private static final String METRICS_KEY_REMOTE_SYNC_TIME_STD_DEV = "remote.sync-time.std-dev";
  private static final String METRICS_KEY_REMOTE_SYNC_TIME_MEDIAN = "remote.sync-time.median";

  public static void storeSyncTime(RemotingContext context, long syncMillis) {
    // Durations are kept in the store's file, not in memory, so they outlive this object.
    RemoteSyncStatsStore statsStore = context.getStatsStore();
    statsStore.storeSyncTime(syncMillis);
  }

  Map<String, Object> getProps(RemotingContext context) {
    Map<String, Object> props = new HashMap<>();
    List<Integer> syncTimes = context.getStatsStore().getSyncTimes();
    // With no stored durations the map stays empty, so the report carries none of the three sync
    // time keys.
    if (syncTimes.isEmpty()) {
      log.info("No synchronizations since last stats, skipping sending sync time stats");
      return props;
    }

    double mean = MathsUtil.getMean(syncTimes);
    // Each statistic goes through MathsUtil.roundTo100 on the millisecond value, and division by
    // 1000.0 then gives seconds; a rounded 1500 becomes 1.5.
    double meanInSeconds = MathsUtil.roundTo100(mean) / 1000.0;
    props.put(METRICS_KEY_REMOTE_SYNC_TIME_MEAN, meanInSeconds);

    double median = MathsUtil.getMedian(syncTimes);
    double medianInSeconds = MathsUtil.roundTo100(median) / 1000.0;
    props.put(METRICS_KEY_REMOTE_SYNC_TIME_MEDIAN, medianInSeconds);

    double stdDev = MathsUtil.getStdDev(syncTimes);
    double stdDevInSeconds = MathsUtil.roundTo100(stdDev) / 1000.0;
    props.put(METRICS_KEY_REMOTE_SYNC_TIME_STD_DEV, stdDevInSeconds);

    log.trace("Sending mean {} ({}), median {} ({}), stdDev {} ({})",
        new Object[] {meanInSeconds, mean, medianInSeconds, median, stdDevInSeconds, stdDev});
    return props;
  }

  MessageInterceptor getMessagingCallback(final RemotingContext context) {
    return new AroundInterceptor() {
      @Override
      protected void afterSending(ReportMessage msg) {
        log.trace("SyncTimer callback");
        // Deleting the file after sending makes the next getProps see only syncs stored after this
        // report.
        context.getStatsStore().cleanStats();
      }
    };
  }
}
