/*
 * Counts general exceptions and I/O exceptions in two separate COUNT statistics of the shared
 * StatisticsCache, one increment per call.
 */
package com.talnolio.xrebel.reporting;

import static com.talnolio.xrebel.reporting.Statistic.StatisticType.COUNT;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.stats.ExceptionsReporting;

@Singleton
public class ExceptionsStatsReporter implements ExceptionsReporting {

  /**
   * The key names given here are the names these counters appear under in the cache.
   */
  static final Statistic exceptionsCount = new Statistic("exceptions.count", COUNT);
  static final Statistic ioExceptionsCount = new Statistic("io-exceptions.count", COUNT);

  private final StatisticsCache statistics;

  @Inject
  public ExceptionsStatsReporter(StatisticsCache statistics) {
    this.statistics = statistics;
  }

  @Override
  public void recordIoException() {
    statistics.increment(ioExceptionsCount);
  }

  @Override
  public void recordException() {
    statistics.increment(exceptionsCount);
  }

}
