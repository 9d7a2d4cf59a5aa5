/*
 * Persists IO stat histories in Java Preferences under a fixed metrics node: each stat is a child
 * node holding min, max, cnt and sum, and driver and framework values are plain keys on the parent
 * node. flushStats and recordStat load a history, record the new value, save and sync it, while
 * loadAll reads everything back into a StatsSnapshot.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.PreferencesProvider;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.IOStats;
import com.talnolio.xrebel.sdk.util.Ref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Uses Java Preferences to store the data on local machine.
 */
@Singleton
public class StatsManager {

  private static final Logger logger = LoggerFactory.getLogger("Metrics");

  private final Ref<PreferencesProvider> contextRef;

  @Inject
  public StatsManager(Ref<PreferencesProvider> contextRef) {
    this.contextRef = contextRef;
  }

  private Preferences openPreferences() throws BackingStoreException
  {
    logger.debug("Reading from user prefs");
    // The path is absolute, so it resolves to the same node whatever preferences root the provider
    // returns.
    Preferences prefs = this.contextRef.get().getPreferences().node("/com/talnolio/xrebel/metrics");
    try {
      // Syncing before reading pulls in values other processes have committed; a sync failure is
      // only logged and the node is still used.
      prefs.sync();
    }
    catch (BackingStoreException e) {
      logger.warn("Failed writing stats: " + e.toString());
    }

    return prefs;
  }

  /**
   * Synchronized so that the load, record and save sequence for a key is not interleaved with
   * another call on this instance.
   */
  public synchronized List<IOStats> flushStats(List<TypeStats> stats2flush) {
    List<IOStats> types = new ArrayList<IOStats>(stats2flush.size());
    try {
      if (stats2flush.size() > 0) {
        Preferences node = this.openPreferences();
        for (TypeStats s : stats2flush) {
          // Each type yields two histories; for a TypeStats named total with count 3 and duration
          // 120, 120 is recorded under total-duration and 3 under total-count.
          DurationStats durationStats = saveDuration(node, s.name + "-duration", s.totalDuration);
          DurationStats countStats = saveDuration(node, s.name + "-count", s.count);
          saveDimensions(node, s);
          types.add(s.toIOStats(durationStats, countStats));
        }
        // One sync after the loop commits every type's changes together.
        node.sync();
      }
    }
    catch (BackingStoreException e) {
      logger.warn("Failed reading/writing stats: " + e.toString());
    }
    catch (Throwable e) {
      logger.warn("Failed reading/writing stats", e);
    }
    return types;
  }

  private DurationStats saveDuration(Preferences node, String statName, long value) throws BackingStoreException {
    DurationStats stats = loadDuration(node, statName);
    stats.record(value);
    saveStat(node.node(statName), stats);
    return stats;
  }

  /**
   * Records a single value under the given key and returns the updated history.
   */
  public synchronized DurationStats recordStat(String key, long value) {
    DurationStats stats;
    try {
      Preferences node = this.openPreferences();
      stats = loadDuration(node, key);

      stats.record(value);

      saveStat(node.node(key), stats);
      node.sync();

      return stats;
    }
    catch (BackingStoreException e) {
      logger.warn("Failed reading/writing stats ("+key+"), falling back to no history: " + e.toString());
    }
    catch (Throwable e) {
      logger.warn("Failed reading/writing stats", e);
    }

    // Without persistence the caller still gets stats holding just this value, so the result is
    // never null and its count is at least 1.
    stats = new DurationStats(key);
    stats.record(value);

    return stats;
  }

  private DurationStats loadDuration(Preferences node, String key) throws BackingStoreException
  {
    DurationStats stats;
    // A new key yields empty stats with count 0, so record treats the first value as both min and
    // max.
    if (!node.nodeExists(key)) {
      stats = new DurationStats(key);
    }
    else {
      // metrics for this key already exist - read them
      stats = readStat(key, node.node(key));
    }
    return stats;
  }

  private void saveDimensions(Preferences node, TypeStats rec) {
    saveSet(node, rec.name, rec.drivers, "driver");
    saveSet(node, rec.name, rec.frameworks, "framework");
  }

  /**
   * Save a multi-valued dimension, such as driver or framework.
   * Each value gets its own "true" flag entry and is also written under the dimension key itself.
   */
  private void saveSet(Preferences node, String key, Set<String> values, String name) {
    // Null or empty values are skipped; for key total, dimension driver and value x, this writes
    // total-driver-x as true and total-driver as x.
    for (String driver : values) {
      if (driver != null && driver.length() > 0) {
        putEntry(node, key+"-"+name+"-"+driver, "true");
        // The plain dimension key is overwritten on each loop pass, so it ends up holding the last
        // non-empty value in set order.
        putEntry(node, key+"-"+name, driver);
      }
    }
  }

  private void putEntry(Preferences node, String key, String value) {
    if (key.length() > 80 || key.endsWith("-null")) {
      // don't save keys longer than the Preferences key limit or with a null value
      logger.error("Invalid key name: " + key);
    }
    else {
      node.put(key, value);
    }
  }

  /**
   * Reads every stored history and every dimension entry; if reading fails, the snapshot holds
   * whatever was read before the failure.
   */
  public StatsSnapshot loadAll() {
    List<DurationStats> stats = new ArrayList<DurationStats>();
    Map<String, String> metadata = new HashMap<String, String>();
    try {
      Preferences node = this.openPreferences();
      // Child nodes are the per-stat histories written by saveStat.
      for (String key : node.childrenNames()) {
        stats.add(readStat(key, node.node(key)));
      }
      // Keys directly on the node are the dimension entries from saveSet; empty values and keys
      // ending in -null are dropped.
      for (String key : node.keys()) {
        String value = readValue(node, key);
        if (value.length() > 0 && !key.endsWith("-null")) {
          metadata.put(key, value);
        }
      }
    }
    catch (BackingStoreException e) {
      logger.warn("Failed to read metrics from user prefs: " + e.toString());
    }
    catch (Throwable e) {
      logger.warn("Failed to read metrics from user prefs", e);
    }
    StatsSnapshot s = new StatsSnapshot(stats, metadata);
    return s;
  }

  private String readValue(Preferences node, String key) {
    String v = node.get(key, "");
    // skip Base64-encoded serialized Java objects
    if (v.startsWith("rO0A")) {
      v = "";
    }
    return v;
  }

  private DurationStats readStat(String key, Preferences node) {
    // Missing entries read as 0, matching a history that has never been recorded.
    long min = node.getLong("min", 0);
    long max = node.getLong("max", 0);
    long cnt = node.getLong("cnt", 0);
    long sum = node.getLong("sum", 0);
    DurationStats dstats = new DurationStats(key, min, max, cnt, sum);
    return dstats;
  }

  /**
   * The entry names min, max, cnt and sum must match those read by readStat.
   */
  private void saveStat(Preferences node, DurationStats val) {
    node.putLong("min", val.getMin());
    node.putLong("max", val.getMax());
    node.putLong("cnt", val.getCount());
    node.putLong("sum", val.getSum());
  }

}
