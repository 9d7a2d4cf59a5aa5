/*
 * Pairs the metrics read from preferences with the stored dimension strings, keeping the given
 * list and map without copying them.
 */
package com.talnolio.xrebel.stats;

import java.util.List;
import java.util.Map;

public class StatsSnapshot {

  public final List<Metric> stats;
  public final Map<String, String> values;

  public StatsSnapshot(List<Metric> stats, Map<String, String> values) {
    this.stats = stats;
    this.values = values;
  }

}
