package com.talnolio.xrebel.stats;

/**
 * Called once the statistics have been read out (the statistics route): starts the next day's
 * statistics when the day has changed.
 */
public interface StatsFlusher {

  /**
   * ReportingPlugin defaults this to DailyStatisticsReporter unless another module binds it.
   */
  void reportStatistics();
}
