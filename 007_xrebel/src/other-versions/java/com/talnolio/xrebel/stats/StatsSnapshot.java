/*
 * Holds the result of StatsManager.loadAll: the stored duration histories plus the driver and
 * framework entries kept as strings.
 */
package com.talnolio.xrebel.stats;

import java.util.List;
import java.util.Map;

public class StatsSnapshot {
    public final List<DurationStats> timings;
    public final Map<String, String> metadata;

    public StatsSnapshot(List<DurationStats> timings, Map<String, String> metadata) {
      this.timings = timings;
      this.metadata = metadata;
    }
  }
