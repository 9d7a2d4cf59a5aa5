package com.talnolio.xrebel.reporting;

import static com.talnolio.xrebel.reporting.StatKey.Type.COUNT;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.stats.ExceptionsReporting;

@Singleton
public class ExceptionsStatsReporter implements ExceptionsReporting {

  static final StatKey exceptionsCount = new StatKey("exceptions.count", COUNT);
  static final StatKey ioExceptionsCount = new StatKey("io-exceptions.count", COUNT);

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
