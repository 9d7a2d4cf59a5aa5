/*
 * User settings read from and written to JSON with Jackson: per-app settings, free-form global
 * settings and profiling settings. The public constructor fills an unset trace flag from the
 * configuration. The Jackson constructor keeps values exactly as read. Boolean getters look up
 * keys in the global map and fall back to defaults.
 */
package com.talnolio.xrebel.sdk.settings;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonCreator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.util.Map;

public class UserSettings {

  static final String AUTO_UPDATE_ENABLED = "autoUpdate";
  static final String ALLOW_USAGE_REPORTING = "allowUsageReporting";

  public int version = 1;
  public Map<String, AppSettings> appSettings;
  public Map<String, Object> globalSettings;
  public ProfilingSettings profilingSettings;

  public UserSettings(Map<String, AppSettings> appSettings, Map<String, Object> globalSettings, ProfilingSettings profilingSettings, RebelConfiguration conf) {
    this(appSettings, globalSettings, profilingSettings);
    // Runs after all fields are assigned, so it can see what was passed in.
    setDefaultTraceDataEnabled(conf.traceDataEnabled);
  }

  // used by Jackson when reading settings
  @JsonCreator
  private UserSettings(
    @JsonProperty("appSettings") Map<String, AppSettings> appSettings,
    @JsonProperty("globalSettings") Map<String, Object> globalSettings,
    @JsonProperty("profilingSettings") ProfilingSettings profilingSettings) {
    this.appSettings = appSettings;
    this.globalSettings = globalSettings;
    this.profilingSettings = profilingSettings;
  }

  private void setDefaultTraceDataEnabled(Boolean traceDataEnabledSystemProp) {
    // Only fills a missing flag, so an explicit true or false from saved settings overrides the
    // configuration value.
    if(this.profilingSettings == null || this.profilingSettings.traceDataEnabled == null) {
      this.profilingSettings = new ProfilingSettings(traceDataEnabledSystemProp);
    }
  }

  /**
   * Maps are emptied in place. The profiling settings are replaced by an unset flag, so
   * isTraceDataEnabled then returns false; if profilingSettings was null, it stays null.
   */
  public void clearAll() {
    if (appSettings != null)
      appSettings.clear();
    if (globalSettings != null)
      globalSettings.clear();
    if (profilingSettings != null)
      profilingSettings = new ProfilingSettings(null);
  }

  @JsonIgnore
  public boolean isReportingEnabled() {
    return getBoolean(globalSettings, ALLOW_USAGE_REPORTING, true);
  }

  @JsonIgnore
  public boolean isAutoUpdateEnabled() {
    return getBoolean(globalSettings, AUTO_UPDATE_ENABLED, true);
  }

  @JsonIgnore
  public boolean isTraceDataEnabled() {
    // An unset flag reads as false.
    return (profilingSettings != null && profilingSettings.traceDataEnabled != null) ? profilingSettings.traceDataEnabled : false;
  }

  private boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
    Object value = null;
    if (map != null) {
      value = map.get(key);
    }
    // Compares the value's string form, so a Boolean true and the string "true" both count. Other
    // non-null values such as "TRUE" or "yes" give false, and a missing key or null map gives the
    // default.
    return value != null ? "true".equals(String.valueOf(value)) : defaultValue;
  }

  @Override
  public String toString() {
    return String.format("{version=%s, appSettings=%s, globalSettings=%s, profilingSettings=%s}", version, appSettings, globalSettings, profilingSettings);
  }
}
