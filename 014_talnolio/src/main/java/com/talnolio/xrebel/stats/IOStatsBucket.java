/*
 * Accumulates the IO queries of one request for one type, or for all types under "total": a count,
 * summed duration, and the drivers and frameworks seen. toIOStats pairs these with stored metrics
 * to report max and average.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.protocol.IOStats;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Per-request аггрегация
 */
public final class IOStatsBucket {
  public final String type;
  public int count = 0;
  public long totalDuration = 0;
  public final Set<String> drivers = new LinkedHashSet<String>();
  public final Set<String> frameworks = new LinkedHashSet<String>();

  public IOStatsBucket(String type) {
    this.type = type;
  }

  public IOStats toIOStats(Metric durationMetric, Metric countMetric) {
    return new IOStats(
      type,
      durationMetric.getMax(),
      durationMetric.getAverage(),
      countMetric.getMax(), 
      countMetric.getAverage(),
      firstOrEmpty(drivers),
      firstOrEmpty(frameworks)
      );
  }

  /**
   * LinkedHashSet keeps insertion order, so this returns the first value added; an empty set gives
   * "".
   */
  private String firstOrEmpty(Set<String> strings) {
    for (String string : strings) {
      return string;
    }
    return "";
  }
}
