/*
 * Tracks remote syncs in the shared IDE preferences. increaseSyncCount bumps a per-report counter
 * and a running total and records the time of the sync. getProps turns these into metric
 * properties for the stats report. The callback from getMessagingCallback clears only the
 * per-report counter after a report is sent, so the total and the last sync time survive across
 * reports.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SyncCounter {
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(SyncCounter.class);

  /** Counts the overall number of synchronizations */
  private static final String PREF_SYNC_COUNT_TOTAL = "ide.remote.sync-count-total";
  /** Counts the number of completed synchronizations since last stats submission */
  private static final String PREF_SYNC_COUNT = "ide.remote.sync-count";
  /** Timestamp of the last successful sync */
  private static final String PREF_LAST_SYNC_TIME = "ide.remote.last-sync-time";

  private static final String METRICS_KEY_REMOTE_LAST_SYNC_TIME = "remote.last-sync-time";
  private static final String METRICS_KEY_REMOTE_SYNC_COUNT_TOTAL = "remote.sync-count-total";
  private static final String METRICS_KEY_REMOTE_SYNC_COUNT = "remote.sync-count";

  /**
   * Both counts default to 0 when the preference is absent, so a fresh install reports zeros
   * rather than omitting the keys.
   */
  Map<String, Object> getProps() {
    Map<String, Object> result = new LinkedHashMap<>();
    PreferencesSnapshot snapshot = prefs().snapshot();
    result.put(METRICS_KEY_REMOTE_SYNC_COUNT, snapshot.getInt(PREF_SYNC_COUNT, 0));
    result.put(METRICS_KEY_REMOTE_SYNC_COUNT_TOTAL, snapshot.getInt(PREF_SYNC_COUNT_TOTAL, 0));
    long time = snapshot.getLong(PREF_LAST_SYNC_TIME, 0);
    // The last sync time is left out when the preference is absent or zero, that is before any
    // sync was counted.
    if (time > 0) {
      result.put(METRICS_KEY_REMOTE_LAST_SYNC_TIME, MetricsUtil.toMixPanelDateFormat(time));
    }
    return result;
  }

  MessageInterceptor getMessagingCallback() {
    return new AroundInterceptor() {
      @Override
      protected void afterSending(ReportMessage msg) {
        log.trace("SyncCounter callback");
        // Removing only those counters, which got sent
        prefs().remove(PREF_SYNC_COUNT);
      }
    };
  }

  public void increaseSyncCount() {
    // Both counters are read from one snapshot and written in one transaction. For example, with 3
    // per-report and 10 total syncs, the transaction stores 4 and 11 together with the current
    // time.
    PreferencesSnapshot preferences = prefs().snapshot();
    PreferencesTransaction transaction = new PreferencesTransaction();
    // Incremental sync counter between reports
    int previousCount = preferences.getInt(PREF_SYNC_COUNT, 0);
    transaction.putInt(PREF_SYNC_COUNT, previousCount + 1);
    // Total amount of successful syncs
    previousCount = preferences.getInt(PREF_SYNC_COUNT_TOTAL, 0);
    transaction.putInt(PREF_SYNC_COUNT_TOTAL, previousCount + 1);
    transaction.putLong(PREF_LAST_SYNC_TIME, System.currentTimeMillis());
    // Also records "remote" under the startup-mode preference on every counted sync.
    transaction.put("startup-mode", "remote");
    prefs().run(transaction);
  }

  private Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }

  /**
   * Reads the total straight from the preferences; RemotingMetrics uses it to decide whether
   * project stats are sent.
   */
  int getTotalSyncCount() {
    return prefs().getInt(PREF_SYNC_COUNT_TOTAL, 0);
  }
}
