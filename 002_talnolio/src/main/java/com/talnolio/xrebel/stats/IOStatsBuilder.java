/*
 * Accumulates one IO category's call count, total duration and the driver and framework names
 * seen, then merges them with the persisted duration and count metrics into an IOStats.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.protocol.IOStats;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class IOStatsBuilder {
  public final String name;
  public int count = 0;
  public long duration = 0;
  public final Set<String> drivers = new LinkedHashSet<String>();
  public final Set<String> frameworks = new LinkedHashSet<String>();

  public IOStatsBuilder(String name) {
    this.name = name;
  }

  public IOStats build(Metric duration, Metric count) {
    return new IOStats(name, duration.getMax(), duration.getAverage(), count.getMax(), count.getAverage(), firstOf(drivers), firstOf(frameworks));
  }

  /**
   * The sets keep insertion order, so this returns the first name ever added, or an empty string
   * when none was added.
   */
  private String firstOf(Set<String> values) {
    Iterator<String> iterator = values.iterator();
    return iterator.hasNext() ? iterator.next() : "";
  }

}
