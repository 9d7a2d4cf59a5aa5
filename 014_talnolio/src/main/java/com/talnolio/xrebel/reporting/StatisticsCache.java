/*
 * Holds the process-wide statistics as long counters keyed by Statistic, plus a label set.
 * Reporters add, increment, overwrite or raise-to-max values concurrently through this cache, and
 * readers take the live entry set.
 */
package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.LabelSet;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

@Singleton
public class StatisticsCache {

  private final ConcurrentMap<Statistic, AtomicLong> counters;
  private final LabelSet labels;

  public StatisticsCache() {
    counters = new ConcurrentHashMap<Statistic, AtomicLong>();
    labels = new LabelSet();
  }

  /**
   * Returns the map's live view, so it reflects later updates.
   */
  public Set<Map.Entry<Statistic, AtomicLong>> getCounters() {
    return counters.entrySet();
  }

  public void increment(Statistic key) {
    add(key, 1);
  }

  public void add(Statistic key, long amount) {
    // putIfAbsent stores the first amount directly; otherwise the existing counter is added to, so
    // concurrent first adds are not lost.
    AtomicLong oldValue = counters.putIfAbsent(key, new AtomicLong(amount));
    if (oldValue != null) {
      oldValue.addAndGet(amount);
    }
  }

  public void set(Statistic key, long value) {
    counters.put(key, new AtomicLong(value));
  }

  public long getValue(Statistic key) {
    AtomicLong value = counters.get(key);
    // A statistic never written reads as 0.
    return value == null ? 0 : value.get();
  }

  public Set<String> getLabels() {
    return labels.getLabels();
  }

  public void addLabel(String label) {
    labels.addLabel(label);
  }

  /**
   * The key is seeded with -1, and the value is raised with compareAndSet, retrying up to 10000
   * times on contention. Example: stored 5, value 8 gives 8; stored 9, value 8 breaks immediately.
   */
  public void setMax(Statistic key, long value) {
    counters.putIfAbsent(key, new AtomicLong(-1));

    for (int i = 0; i < 10000; i++) {
      long old = counters.get(key).get();
      if (old >= value) {
        break;
      }

      if (counters.get(key).compareAndSet(old, value)) {
        break;
      }
    }
  }

}
