package com.talnolio.jrebel.remoting.metrics.provider;

import com.talnolio.jrebel.remoting.metrics.RemotingMetricsQueryException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

/**
 * The remote servers' metrics as last fetched, kept in the preferences for a day.
 */
public class CachedMetricsProvider {

  static final String PREF_CACHE = "ide.remote.metrics-cache";
  static final String PREF_CACHE_TIME = "ide.remote.metrics-cache-time";
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms.
   */
  static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;

  private final Preferences prefs;

  public CachedMetricsProvider(Preferences prefs) {
    this.prefs = prefs;
  }

  /** The cache is missing or older than a day. */
  public boolean shouldUpdate() {
    // With no stored time, the age reads as the whole clock value, so an update is due.
    long time = prefs.getLong(PREF_CACHE_TIME, 0);
    // At exactly one day the cache still counts as fresh. If the clock is set back, the age goes
    // negative and the cache is kept.
    return System.currentTimeMillis() - time > MAX_AGE_MS;
  }

  /** Fetches and stores new values; returns false when they could not be fetched. */
  public boolean updateCacheValues(MergingMetricsProvider provider) {
    Map<String, Object> values;
    try {
      values = provider.get();
    } catch (RemotingMetricsQueryException e) {
      return false;
    }
    // The values and their time are written in one transaction, so they change together.
    PreferencesTransaction transaction = new PreferencesTransaction();
    transaction.put(PREF_CACHE, new JSONObject(values).toString());
    transaction.putLong(PREF_CACHE_TIME, System.currentTimeMillis());
    prefs.run(transaction);
    return true;
  }

  public Map<String, Object> get() {
    String cached = prefs.get(PREF_CACHE, null);
    if (cached == null) {
      // A missing or unparsable cache gives an empty map, never null.
      return new HashMap<String, Object>();
    }
    try {
      return new JSONObject(cached).toMap();
    } catch (JSONException e) {
      return new HashMap<String, Object>();
    }
  }
}
