/*
 * Zeroes a fixed list of statistics in StatsManager at most once per calendar day, judged by the
 * local date formatted as dd-MM-yyyy. Each execute call compares today's date string with the one
 * saved under the statisticsReportedDate preference. When they differ, it resets every listed stat
 * and only then saves today's string, so later calls on the same day do nothing. Because execute
 * is synchronized, overlapping calls on this instance cannot both see a new day and reset twice.
 */
package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.stats.StatsManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Resets relevant statistics when a new day begins.
 */
@Singleton
public class DailyStatsResetter implements com.talnolio.xrebel.stats.StatsTask {
    private final StatsManager statsManager;
    private final PreferencesBridge preferences;

    /**
     * Stats owned by several collector classes; the cached request-duration sum is not listed,
     * since StatsFlusher clears it after every flush.
     */
    private static final Statistic[] statisticKeys = new Statistic[] {
        RequestStatsCollector.requestCountStat,
        RequestStatsCollector.requestDurationAvgStat,
        RequestStatsCollector.requestDurationMaxStat,
        RequestStatsCollector.thresholdExceededCountStat,
        RequestStatsCollector.thresholdValueStat,
        FrameworkStats.frameworkCountStat,
        FrameworkStats.frameworkNamesStat,
        ServerStats.serverCountStat,
        ServerStats.serverRequestCountStat,
        ServerStats.serverRequestDurationAvgStat,
        ServerStats.serverRequestDurationMaxStat,
        ServerStats.serverThresholdExceededCountStat,
        ServerStats.serverThresholdValueStat,
        ServerStats.serverErrorCountStat,
        ServerStats.serverStartupTimeStat,
        UiEventStats.panelOpenedStat,
        UiEventStats.panelClosedStat,
        UiEventStats.asyncClickedStat,
        UiEventStats.asyncCapClickedStat,
        UiEventStats.asyncMenuExpandedStat,
        UiEventStats.asyncJoinLinkClickedStat,
        FutureStats.futureCreatedStat,
        FutureStats.futureCompletedStat,
        FutureStats.futureFailedStat,
        FutureStats.ganttOpenedStat
    };

    @Inject
    public DailyStatsResetter(StatsManager statsManager, PreferencesBridge preferences) {
        this.statsManager = statsManager;
        this.preferences = preferences;
    }

    @Override
    public synchronized void execute() {
        // Check if new day
        String currentTimestamp = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
        // Plain string equality, so any stored value other than today's counts as a new day,
        // including a missing one if getString returns null. If a reset throws, the date is not
        // saved and the next call tries again.
        if (isNewDay(currentTimestamp)) {
            // Reset daily stats
            resetStats();

            // Update timestamp
            preferences.putString("statisticsReportedDate", currentTimestamp);
        }
    }

    private boolean isNewDay(String currentTimestamp) {
        return !currentTimestamp.equals(preferences.getString("statisticsReportedDate"));
    }

    private void resetStats() {
        for (Statistic key : statisticKeys) {
            // Every stat, whatever its type, is written as the string "0" through setStringStat.
            statsManager.setStringStat(key.name, "0");
        }
    }
}
