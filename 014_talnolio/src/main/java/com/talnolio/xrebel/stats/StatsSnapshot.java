package com.talnolio.xrebel.stats;

import java.util.List;
import java.util.Map;

/**
 * The collected stats - snapshot at the given time.
 */
public class StatsSnapshot {

  public final List<Metric> metrics;
  public final Map<String, String> stringStats;

  public StatsSnapshot(List<Metric> metrics, Map<String, String> stringStats) {
    this.metrics = metrics;
    this.stringStats = stringStats;
  }

}
