/*
 * Accumulates a query count, a total duration and the drivers and frameworks seen for one query
 * type, then turns them into an IOStats using the stored DurationStats passed in.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.protocol.IOStats;

import java.util.LinkedHashSet;
import java.util.Set;

public final class TypeStats {
  public final String name;
  public int count = 0;
  public long totalDuration = 0;
  public final Set<String> drivers = new LinkedHashSet<String>();
  public final Set<String> frameworks = new LinkedHashSet<String>();

  public TypeStats(String name) {
    this.name = name;
  }

  /**
   * Takes max and mean from both histories: one built from total durations, one from query counts.
   */
  public IOStats toIOStats(DurationStats durationStats, DurationStats countStats) {
    return new IOStats(name,durationStats.getMax(),durationStats.getMean(),
        countStats.getMax(),countStats.getMean(), firstOf(drivers), firstOf(frameworks));
  }

  /**
   * The sets keep insertion order, so this yields the first driver or framework added, or an empty
   * string when none was.
   */
  private String firstOf(Set<String> set) {
    for (String a: set)
      return a;
    return "";
  }

}
