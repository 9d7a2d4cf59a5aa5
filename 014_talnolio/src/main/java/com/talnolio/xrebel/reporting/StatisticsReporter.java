package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.modules.LazyInitializable;
import com.talnolio.xrebel.stats.StatsManager;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every minute moves the minute-based statistics from the statistics cache
 * into the daily statistics.
 */
@Singleton
public class StatisticsReporter implements LazyInitializable {

  private final StatsManager statsManager;
  private final XRebelExecutorService executorService;
  private final StatisticsCache statisticsCache;

  @Inject
  public StatisticsReporter(StatsManager statsManager,
                            @Named("reporting") XRebelExecutorService executorService,
                            StatisticsCache statisticsCache) {

    this.statsManager = statsManager;
    this.executorService = executorService;
    this.statisticsCache = statisticsCache;
  }

  /**
   * Schedules a reporting task to run every minute with a delay of one minute
   */
  @Override
  public void lazyInitialize() {
    executorService.getExecutor().scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        reportStatistics();
      }
    }, 1, 1, TimeUnit.MINUTES);
  }

  /**
   * Records the cached counters, updates the average request duration and reports the frameworks.
   */
  private void reportStatistics() {
    // Read before the cached counters are pushed, so this is the request total as of the previous
    // minute and serves as the weight of the old average.
    long requestCount = sumRequestCounters();

    //records the counters within the memory collector component
    Collection<Map.Entry<Statistic, AtomicLong>> counters = statisticsCache.getCounters();
    for (Map.Entry<Statistic, AtomicLong> counter : counters) {
      recordStatistic(counter.getKey(), counter.getValue().get());
    }

    // Must run after the counters are recorded: the denominator it reads then already includes
    // this minute's requests.
    updateAverageResponseTime(requestCount);
    reportFrameworks();
  }

  /**
   * Sums both the request and unidentified I/O counters held by the stats manager.
   */
  private long sumRequestCounters() {
    return statsManager.getLongStat(RequestStatsReporter.requestsCount.name) +
      statsManager.getLongStat(IoStatsReporter.unidentifiedIoCount.name);
  }

  /**
   * Pushes the minute-based statistics to the daily statistics based on their type
   *
   * @param key   The statistics key
   * @param value The statistics data
   */
  private void recordStatistic(Statistic key, Long value) {
    // THRESHOLD and MAX values are left in the cache; only COUNT entries are zeroed after being
    // added to the daily totals.
    if (key.type == Statistic.StatisticType.THRESHOLD) {
      //set wins
      statsManager.setLongStat(key.name, value);
    } else if (key.type == Statistic.StatisticType.COUNT) {
      //sum wins
      statsManager.incrementStat(key.name, value);
      //reset the inside memory collector for the next minute
      statisticsCache.set(key, 0l);
    } else if (key.type == Statistic.StatisticType.MAX) {
      //store maximum
      statsManager.setMaxStat(key.name, value);
    }
  }

  private void reportFrameworks() {
    final String FRAMEWORKS_KEY = "log.frameworks";

    Set<String> frameworks = statsManager.getStringSet(FRAMEWORKS_KEY);
    // Writes back only when addAll added at least one new label, so the stored set only ever
    // grows.
    if (frameworks.addAll(statisticsCache.getLabels())) {
      statsManager.setStringSet(FRAMEWORKS_KEY, frameworks);
    }
  }

  private void updateAverageResponseTime(long requests) {
    try {
      // Reads the cached duration sum, not the daily value; this sum is zeroed below after every
      // run.
      long requestDurationSumOfAllRequestsThatHappenedInThisMinute = statisticsCache.getValue(RequestStatsReporter.requestDurationSum);
      long totalRequestsRecordedSincetheLaunch = sumRequestCounters();
      //that is the average for a period of time
      long newStat =
        ((statsManager.getLongStat(RequestStatsReporter.requestDurationAvg.name) * requests) + requestDurationSumOfAllRequestsThatHappenedInThisMinute) / totalRequestsRecordedSincetheLaunch;

      //saves the counter
      statsManager.setLongStat(RequestStatsReporter.requestDurationAvg.name, newStat);
    } catch (Exception e) {
      //need to catch the divide by zero exception
    }

    //resets the counter
    statisticsCache.set(RequestStatsReporter.requestDurationSum, 0l);
  }

}
