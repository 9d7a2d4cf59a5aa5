/*
 * Keeps IO and named metrics across runs in the user's java.util.prefs tree, under one fixed node.
 * Each metric is a child node that holds min, max, cnt and sum as longs. Driver and framework
 * names are plain string keys on the same node. The writing methods are synchronized on the
 * manager and follow a load, record, write, sync cycle. readSnapshot reads the whole node back
 * into a StatsSnapshot. Storage failures are logged and never thrown.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.PreferencesProvider;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.IOStats;
import com.talnolio.xrebel.sdk.util.Ref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

@Singleton
public class StatsManager {

  private static final Logger logger = LoggerFactory.getLogger("Metrics");

  private final Ref<PreferencesProvider> prefsProvider;

  @Inject
  public StatsManager(Ref<PreferencesProvider> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  /**
   * sync() pulls in changes saved to the store since the node was cached. If it fails, a warning
   * is logged and the cached node is still returned.
   */
  private Preferences getPreferences() throws BackingStoreException {
    logger.debug("Reading from user prefs");
    Preferences prefs = prefsProvider.get().getPreferences().node("/com/talnolio/xrebel/metrics");
    try {
      prefs.sync(); // get latest
    } catch (BackingStoreException e) {
      logger.warn("Failed writing stats: " + e.toString());
    }
    return prefs;
  }

  /**
   * Each builder becomes one sample for "<name>-duration" and one for "<name>-count". For example,
   * a builder named jdbc with duration 120 and count 3 adds 120 and 3 to those two metrics, so max
   * and average span all flushes. An exception stops the loop, and the stats built so far are
   * returned.
   */
  public synchronized List<IOStats> flushStats(List<IOStatsBuilder> builders) {
    List<IOStats> result = new ArrayList<IOStats>(builders.size());
    try {
      if (builders.size() > 0) { //to avoid writing if no new stats
        Preferences prefs = getPreferences();

        for(IOStatsBuilder builder : builders) {
          Metric duration = recordStat(prefs, builder.name + "-duration", builder.duration);
          Metric count = recordStat(prefs, builder.name + "-count", builder.count);
          saveDimensions(prefs, builder);
          result.add(builder.build(duration, count));
        }

        // A single sync after the loop persists the writes of all builders.
        prefs.sync();
      }
    } catch (BackingStoreException e) {
      logger.warn("Failed reading/writing stats: " + e.toString());
    } catch (Throwable e) {
      logger.warn("Failed reading/writing stats", e);
    }
    return result;
  }

  private Metric recordStat(Preferences prefs, String name, long value) throws BackingStoreException {
    Metric stat = loadStat(prefs, name);
    stat.record(value);
    writeStat(prefs.node(name), stat);
    return stat;
  }

  /**
   * Returns the updated metric. On any failure it returns a fresh metric that holds only this
   * value instead, so the caller sees count 1 and no history.
   */
  public synchronized Metric recordMetric(String name, long value) {
    try {
      Preferences prefs = getPreferences();
      Metric metric = loadStat(prefs, name);
      metric.record(value);
      writeStat(prefs.node(name), metric);
      prefs.sync();
      return metric;

    } catch (BackingStoreException e) {
      logger.warn("Failed reading/writing stats (" + name + "), falling back to no history: " + e.toString());
    } catch (Throwable e) {
      logger.warn("Failed reading/writing stats", e);
    }
    Metric stat = new Metric(name);
    stat.record(value);
    return stat;
  }

  private Metric loadStat(Preferences prefs, String name) throws BackingStoreException {
    // nodeExists avoids creating an empty child just to read it; a metric that is not stored
    // starts at zero.
    return prefs.nodeExists(name) ? readStat(name, prefs.node(name)) : new Metric(name);
  }

  private void saveDimensions(Preferences prefs, IOStatsBuilder builder) {
    saveValues(prefs, builder.name, builder.drivers, "driver");
    saveValues(prefs, builder.name, builder.frameworks, "framework");
  }

  /**
   * For drivers {a, b} of io jdbc this writes jdbc-driver-a=true, then jdbc-driver-b=true, and
   * finally jdbc-driver=b, because later values in the set overwrite the shared key.
   */
  private void saveValues(Preferences prefs, String ioName, Set<String> values, String type) {
    for(String value: values) {
      if(value != null && value.length() > 0) {
        // in case of multiple keys per name (IO) we have <ioName>-<type> which has the last / any value
        // and individual values stored as what the key is
        putKey(prefs, ioName + "-" + type + "-" + value, "true");
        putKey(prefs, ioName + "-" + type, value);
      }
    }
  }

  private void putKey(Preferences prefs, String key, String value) {
    // Preferences.put throws for keys longer than MAX_KEY_LENGTH, so such keys are only logged.
    // Keys ending in "-null", as made from the string value null, are also refused.
    if (key.length() <= Preferences.MAX_KEY_LENGTH && !key.endsWith("-null")) {
      prefs.put(key, value);
    } else {
      logger.error("Invalid key name: " + key);
    }
  }

  /**
   * Child nodes become metrics and root keys become dimension values, with empty values and
   * "-null" keys dropped. On failure, the snapshot holds whatever was read before it.
   */
  public StatsSnapshot readSnapshot() {
    final List<Metric> stats = new ArrayList<Metric>();
    final Map<String, String> values = new HashMap<String, String>();
    try {
      Preferences prefs = getPreferences();
      for(String name : prefs.childrenNames()) {
        stats.add(readStat(name, prefs.node(name)));
      }

      for(String key : prefs.keys()) {
        String value = readValue(prefs, key);
        if (value.length() > 0 && !key.endsWith("-null")) {
          values.put(key, value);
        }
      }
    } catch (BackingStoreException e) {
      logger.warn("Failed to read metrics from user prefs: " + e.toString());
    } catch (Throwable e) {
      logger.warn("Failed to read metrics from user prefs", e);
    }

    return new StatsSnapshot(stats, values);
  }

  private String readValue(Preferences prefs, String key) {
    // A missing key reads as an empty string, which readSnapshot then drops.
    String value = prefs.get(key, "");
    if(value.startsWith("rO0A")) {
      return "";  // values with this prefix are ignored
    } else {
      return value;
    }
  }

  private Metric readStat(String name, Preferences prefs) {
    // Absent fields read as 0. These key names must match the ones writeStat uses.
    long min = prefs.getLong("min", 0);
    long max = prefs.getLong("max", 0);
    long count = prefs.getLong("cnt", 0);
    long sum = prefs.getLong("sum", 0);
    return new Metric(name, min, max, count, sum);
  }

  private void writeStat(Preferences prefs, Metric stat) {
    prefs.putLong("min", stat.getMin());
    prefs.putLong("max", stat.getMax());
    prefs.putLong("cnt", stat.getCount());
    prefs.putLong("sum", stat.getSum());
  }

}
