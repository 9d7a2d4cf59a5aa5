/*
 * Keeps a fixed list of daily statistics tied to one calendar day. Each reportStatistics call
 * formats the local date as a day-month-year string and compares it with the date last saved in
 * preferences. On a mismatch it writes "0" into every listed statistic through the stats manager
 * and then saves the new date. The method is synchronized, so two overlapping flushes cannot both
 * see the old date and reset twice.
 */
package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.stats.StatsFlusher;
import com.talnolio.xrebel.stats.StatsManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Resets the daily statistics when the day changes
 */
@Singleton
public class DailyStatisticsReporter implements StatsFlusher {
  /** List of all daily {@link Statistic}s */
  private final static Statistic[] dailyStatKeys = new Statistic[] {
    RequestStatsReporter.requestsCount,
    RequestStatsReporter.requestDurationAvg,
    RequestStatsReporter.requestDurationMax,
    RequestStatsReporter.slowRequestsCount,
    RequestStatsReporter.requestDurationThreshold,
    ExceptionsStatsReporter.exceptionsCount,
    ExceptionsStatsReporter.ioExceptionsCount,
    IoStatsReporter.ioCount,
    IoStatsReporter.unidentifiedIoCount,
    IoStatsReporter.maxRequestIoCount,
    IoStatsReporter.requestIoCountExceeded,
    IoStatsReporter.maxRequestIoDuration,
    IoStatsReporter.requestIoDurationExceeded,
    IoStatsReporter.ioCountThreshold,
    IoStatsReporter.ioDurationThreshold,
    AsyncStatsReporter.asyncCount,
    AsyncStatsReporter.asyncCapCount,
    AsyncStatsReporter.asyncClicked,
    AsyncStatsReporter.asyncCapClicked,
    AsyncStatsReporter.asyncMenuExpanded,
    AsyncStatsReporter.asyncJoinLinkClicked,
    CompletableFutureStatsReporter.requestsWithTasks,
    CompletableFutureStatsReporter.tasksCount,
    CompletableFutureStatsReporter.maxTasksPerRequest,
    CompletableFutureStatsReporter.ganttOpenCount
  };

  private final StatsManager statsManager;
  private final PreferencesBridge preferencesBridge;

  @Inject
  public DailyStatisticsReporter(final StatsManager statsManager,
                                 final PreferencesBridge preferencesBridge) {
    this.statsManager = statsManager;
    this.preferencesBridge = preferencesBridge;
  }

  /**
   * Checks if the day changed and, if so, resets the daily statistics and saves the current date
   */
  @Override
  public synchronized void reportStatistics() {
    // The pattern yields one string per local calendar day, so calls on the same day compare equal
    // and reset nothing. Changing the pattern makes the first call after the change look like a
    // new day.
    String today = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
    if (isNewDay(today)) {
      // The date is saved only after the reset loop has finished. If a reset throws, the old date
      // stays stored and the next flush tries the reset again.
      resetDailyCounters();

      // Remember the date the statistics were reset
      preferencesBridge.putString("statisticsReportedDate", today);
    }
  }

  private boolean isNewDay(String today) {
    // This is plain string equality, so any stored value other than today's string counts as a new
    // day, including one written in another format.
    return !today.equals(preferencesBridge.getString("statisticsReportedDate"));
  }

  private void resetDailyCounters() {
    for (Statistic key : dailyStatKeys) {
      // Every key is reset the same way, by writing the string "0", whatever its kind: counts,
      // averages, maximums and thresholds alike.
      statsManager.setStringStat(key.name, "0");
    }
  }

}
