/*
 * Persists usage statistics in a Preferences node so they outlive the process. Numeric metrics are
 * child nodes holding min, max, cnt and sum. String and long stats, and IO driver and framework
 * tags, are plain keys on that node. Each operation fetches the node through getPreferences, which
 * syncs it first, and then does a read-modify-write. Most methods are synchronized so these
 * updates do not interleave, and most catch and log failures.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.PreferencesProvider;
import com.talnolio.xrebel.SetFactory;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.IOStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

@Singleton
public class StatsManager {
  private static final Logger LOGGER = LoggerFactory.getLogger("Metrics");

  private final PreferencesProvider prefsProvider;

  @Inject
  public StatsManager(PreferencesProvider prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  private Preferences getPreferences() {
        LOGGER.trace("Reading from user prefs");

        Preferences нод = prefsProvider.getPreferences().node("/com/talnolio/xrebel/metrics");
        // A failed sync is only logged; the node is still returned and used with whatever values
        // it holds.
        try {
            нод.sync();
        } catch (BackingStoreException e) {
            LOGGER.warn("Failed syncing stats: " + e.toString());
        }

        return нод;
    }

  /**
   * Each bucket adds one sample to its <type>-duration and <type>-count metrics and records its
   * tags, and the node is synced once after all buckets. If a step fails, only the buckets
   * finished before it are returned. An empty list touches no preferences.
   */
  public synchronized List<IOStats> recordIOStats(List<IOStatsBucket> pendingIOStats) {
    final List<IOStats> result = new ArrayList<IOStats>(pendingIOStats.size());

    try {
      if (pendingIOStats.size() > 0) {
        final Preferences нод = getPreferences();

        for(IOStatsBucket stats : pendingIOStats) {
          Metric durationMetric = updateMetric(нод, stats.type + "-duration", stats.totalDuration);
          Metric countMetric = updateMetric(нод, stats.type + "-count", stats.count);
          saveIOStatsTags(нод, stats);

          result.add(stats.toIOStats(durationMetric, countMetric));
        }

        нод.sync();
      }
    } catch (BackingStoreException e) {
      LOGGER.warn("Failed reading/writing stats: " + e.toString());
    } catch (Throwable e) {
      LOGGER.warn("Failed reading/writing stats", e);
    }
    
    return result;
  }

  /**
   * Loads the stored metric or a fresh one, adds the value and writes all four fields back;
   * callers hold the instance lock around this read-modify-write.
   */
  private Metric updateMetric(Preferences нод, String metricName, long value) throws BackingStoreException {
    Metric metric = loadMetric(нод, metricName);
    metric.addSample(value);
    writeMetric(нод.node(metricName), metric);
    return metric;
  }

  /**
   * Adds one sample to the named metric and syncs. If the store fails, the returned Metric holds
   * only this sample: value 7 gives count 1 and min, max and sum 7.
   */
  public synchronized Metric recordSample(String name, long value) {
    try {
      final Preferences нод = getPreferences();

      Metric metric = loadMetric(нод, name);

      metric.addSample(value);

      writeMetric(нод.node(name), metric);

      нод.sync();

      return metric;
    } catch (BackingStoreException e) {
      LOGGER.warn("Failed reading/writing stats (" + name + "), falling back to no history: " + e.toString());
    } catch (Throwable e) {
      LOGGER.warn("Failed reading/writing stats", e);
    }

    Metric metric = new Metric(name);
    metric.addSample(value);

    return metric;
  }

  private Metric loadMetric(Preferences нод, String key) throws BackingStoreException {
    // Checking nodeExists first avoids node(key), which would create an empty child for a missing
    // metric.
    return нод.nodeExists(key) ? readMetric(key, нод.node(key)) : new Metric(key);
  }

  private void saveIOStatsTags(Preferences нод, IOStatsBucket stats) {
    saveTags(нод, stats.type, stats.drivers, "driver");
    saveTags(нод, stats.type, stats.frameworks, "framework");
  }

  /**
   * Each non-empty tag gets a marker key <type>-<tag>-<value> set to true and overwrites
   * <type>-<tag>, so the last tag in iteration order stays. Example: type t with drivers a then b
   * leaves t-driver-a, t-driver-b and t-driver=b.
   */
  private void saveTags(Preferences нод, String statsType, Set<String> tags, String tagName) {
    for (String tagValue : tags) {
      if (tagValue != null && tagValue.length() > 0) {
        putKeyValue(нод, statsType + "-" + tagName + "-" + tagValue, "true");
        putKeyValue(нод,statsType + "-" + tagName, tagValue);
      }
    }
  }

  private void putKeyValue(Preferences prefs, String key, String value) {
    // Keys longer than Preferences.MAX_KEY_LENGTH would make put throw, and snapshot filters out
    // keys ending in -null; both kinds are logged and dropped here.
    if(key.length() > Preferences.MAX_KEY_LENGTH || key.endsWith("-null")) {
      LOGGER.error("Invalid key name: " + key);
      return;
    }
    prefs.put(key, value);
  }

  public synchronized void setStringStat(String key, String value) {
    try {
      final Preferences нод = getPreferences();
      putKeyValue(нод, key, value);
    } catch (Throwable e) {
      LOGGER.warn("Failed reading/writing stats", e);
    }
  }

  /**
   * A missing key is initialized to "0" and "0" is returned; any failure returns null.
   */
  public synchronized String getStringStat(String key) {
    try {
      final Preferences нод = getPreferences();
      final String existing = нод.get(key, null);
      if (existing != null) {
        return existing;
      } else {
        нод.put(key, "0");
        return "0";
      }
    } catch (Throwable e) {
      LOGGER.warn("Failed reading/writing stats", e);
      return null;
    }
  }

  public StatsSnapshot snapshot() {
    final List<Metric> metrics = new ArrayList<Metric>();
    final Map<String, String> stringStats = new HashMap<String, String>();

    try {
      final Preferences нод = getPreferences();

      // Every child node is read as a metric and every key as a string stat, skipping empty values
      // and keys ending in -null; on failure the entries gathered so far are returned.
      for (String metricName : нод.childrenNames()) {
        Metric m = readMetric(metricName, нод.node(metricName));
        metrics.add(m);
      }

      for (String key : нод.keys()) {
        final String value = readString(нод, key);
        if (value.length() > 0 && !key.endsWith("-null")) {
          stringStats.put(key, value);
        }
      }

    } catch (BackingStoreException e) {
      LOGGER.warn("Failed to read metrics from user prefs: " + e.toString());
    } catch (Throwable e){
      LOGGER.warn("Failed to read metrics from user prefs", e);
    }

    return new StatsSnapshot(metrics, stringStats);
  }

  private String readString(Preferences нод, String key) {
      String str = нод.get(key, "");
      // Return an empty string if the value is a serialized Java object.
      if (str.startsWith("rO0A")) {
        str = "";
      }
      return str;
  }

  public Long getLongStat(String key) {
    // Long.parseLong throws NumberFormatException for null and for non-numeric text, so a failed
    // lookup or a non-number reads as 0.
    return parseLongOrZero(getStringStat(key));
  }

  public synchronized void setLongStat(String key, long value) {
    try {
      final Preferences нод = getPreferences();
      writeLongStat(нод, key, value);
    } catch (Throwable e) {
      LOGGER.warn("Failed reading/writing stats", e);
    }
  }

  private Long readLongStat(Preferences нод, String key) {
    return parseLongOrZero(readString(нод, key));
  }

  private Metric readMetric(String metricName, Preferences нод) {
    long min = нод.getLong("min", 0);
    long max = нод.getLong("max", 0);
    long cnt = нод.getLong("cnt", 0);
    long sum = нод.getLong("sum", 0);

    return new Metric(metricName, min, max, cnt, sum);
  }

  private void writeMetric(Preferences нод, Metric metric) {
    нод.putLong("min", metric.getMin());
    нод.putLong("max", metric.getMax());
    нод.putLong("cnt", metric.getCount());
    нод.putLong("sum", metric.getSum());
  }

  public synchronized void incrementStat(String key, long incrementBy) {
    try {
      final Preferences нод = getPreferences();
      // A missing or non-numeric value counts as 0, so incrementing an absent key by 3 stores "3".
      long num = readLongStat(нод, key);
      writeLongStat(нод, key, num + incrementBy);
    } catch (Throwable e) {
      LOGGER.warn("Failed reading/writing stats", e);
    }
  }

  public synchronized void setMaxStat(String key, long newValue) {
    try {
      final Preferences нод = getPreferences();
      long existingValue = readLongStat(нод, key);
      // Only a strictly larger value is written: stored 5 and new 3 leaves 5. A missing key reads
      // as 0, so a negative first value is never stored.
      if (existingValue < newValue) {
        writeLongStat(нод, key, newValue);
      }
    } catch (Throwable e) {
      LOGGER.warn("Failed reading/writing stats", e);
    }
  }

  public void writeLongStat(Preferences нод, String key, long value) {
    try {
      putKeyValue(нод, key, Long.toString(value));
    } catch (Throwable e) {
      LOGGER.warn("Failed to write long value of type " + key + " to Statistics event");
    }
  }

  private long parseLongOrZero(String val) {
    try {
      return Long.parseLong(val);
    } catch (NumberFormatException e) {
      return 0L;
    }
  }

  public synchronized Set<String> getStringSet(String key) {
    String value = getPreferences().get(key, null);
    // A blank or missing value gives an empty mutable set; otherwise the comma-separated parts
    // form the set.
    if (StringUtils.isBlank(value)) {
      return new HashSet<String>();
    } else {
      return SetFactory.asSet(value.split(","));
    }
  }

  public synchronized void setStringSet(String key, Set<String> set) {
    // Elements are joined with commas, so a value containing a comma reads back as several
    // elements.
    setStringStat(key, StringUtils.join(set, ','));
  }
}
