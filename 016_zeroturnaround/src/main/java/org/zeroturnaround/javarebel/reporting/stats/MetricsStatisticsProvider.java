package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Writes usage statistics events into the preferences, from where the next metrics report takes
 * them.
 */
public class MetricsStatisticsProvider {

  static final String PREF_REMOTE_SYNC_COUNT = "stats.remote-sync-count";
  static final String PREF_REMOTE_SYNC_LAST_TIME = "stats.remote-sync-last-time";

  private static final MetricsStatisticsProvider instance = new MetricsStatisticsProvider();

  public static MetricsStatisticsProvider getInstance() {
    return instance;
  }

  /** Counts one remote sync and records its time. */
  public synchronized void writeRemoteSync() {
    // The count is read from a snapshot and written in one transaction. Synchronizing keeps two
    // calls in this process from reading the same count.
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    PreferencesSnapshot snapshot = prefs.snapshot();
    PreferencesTransaction transaction = new PreferencesTransaction();
    // A missing count reads as 0, so the first sync stores 1. At Integer.MAX_VALUE the sum wraps
    // to Integer.MIN_VALUE.
    transaction.putInt(PREF_REMOTE_SYNC_COUNT, snapshot.getInt(PREF_REMOTE_SYNC_COUNT, 0) + 1);
    transaction.putLong(PREF_REMOTE_SYNC_LAST_TIME, System.currentTimeMillis());
    prefs.run(transaction);
  }
}
