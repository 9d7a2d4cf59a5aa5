/*
 * Once lazyInitialize has run, copies the values gathered in StatisticsCache into StatsManager
 * every minute on the reporting executor. Each flush reads the stored total request count first
 * and merges every cached entry by its type. It then recomputes the stored average duration from
 * the old count, the new count and the cached duration sum, and finally adds any newly seen
 * framework names.
 */
package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.modules.LazyInitializable;
import com.talnolio.xrebel.stats.StatsManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Singleton
public class StatsFlusher implements LazyInitializable {
    private final StatsManager statsManager;
    private final XRebelExecutorService executor;
    private final StatisticsCache statisticsCache;

    @Inject
    public StatsFlusher(StatsManager statsManager,
                        @Named("reporting")
                        XRebelExecutorService executor,
                        StatisticsCache statisticsCache) {
        this.statsManager = statsManager;
        this.executor = executor;
        this.statisticsCache = statisticsCache;
    }

    /**
     * Schedules flushing of the stats once a minute.
     */
    @Override
    public void lazyInitialize() {
        // The first run comes one minute after scheduling, then one follows every minute.
        executor.getExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                flushStats();
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    /**
     * Flush the stats from StatisticsCache to StatsManager.
     */
    private void flushStats() {
        // Read before the loop, because merging COUNT entries raises the stored counts, and the
        // average needs them in their old form.
        long oldRequestCount = getTotalRequestCount();

        for (Map.Entry<Statistic, AtomicLong> entry : statisticsCache.getEntries()) {
            Long value = entry.getValue().get();
            recordStat(entry.getKey(), value);
        }

        updateAverageDuration(oldRequestCount);
        reportFrameworks();
    }

    private long getTotalRequestCount() {
        return statsManager.getLongStat(RequestStatsCollector.requestCountStat.name) +
               statsManager.getLongStat(ServerStats.serverRequestCountStat.name);
    }

    /**
     * THRESHOLD values replace the stored one and COUNT values are added to it, then zeroed in the
     * cache so the next flush carries only new counts; DEFAULT stats such as the duration sum are
     * not written here.
     */
    private void recordStat(Statistic statistic, Long value) {
        if (statistic.type == Statistic.StatisticType.THRESHOLD) {
            statsManager.setLongStat(statistic.name, value);
        }
        else if (statistic.type == Statistic.StatisticType.COUNT) {
            statsManager.incrementStat(statistic.name, value);

            // Reset the stat
            statisticsCache.set(statistic, 0L);
        }
        else if (statistic.type == Statistic.StatisticType.MAX) {
            statsManager.setMaxStat(statistic.name, value);
        }
    }

    private void reportFrameworks() {
        Set<String> frameworks = statsManager.getStringSet("log.frameworks");
        // addAll returns true only when a name not already stored was added, so the set is written
        // back only on change.
        if (frameworks.addAll(statisticsCache.getFrameworks())) {
            statsManager.setStringSet("log.frameworks", frameworks);
        }
    }

    private void updateAverageDuration(long oldRequestCount) {
        // Update average
        try {
            // If anything here throws, for instance dividing by a zero new count, the stored
            // average is left as it was and the sum is still cleared afterwards.
            long newDurationSum = statisticsCache.getValue(RequestStatsCollector.requestDurationSumStat);
            long newRequestCount = getTotalRequestCount();

            long avgDuration = statsManager.getLongStat(RequestStatsCollector.requestDurationAvgStat.name);
            // Weights the old average by the old count: an average of 200 over 10 requests, plus a
            // sum of 900 and a new count of 13, gives 2900 / 13 = 223 after long division.
            avgDuration = (avgDuration * oldRequestCount + newDurationSum) / newRequestCount;

            statsManager.setLongStat(RequestStatsCollector.requestDurationAvgStat.name, avgDuration);
        } catch (Exception e) {
            // Ignore stats collection error
        }

        // reset
        statisticsCache.set(RequestStatsCollector.requestDurationSumStat, 0L);
    }
}
