/*
 * Holds user settings read from JSON through Jackson: per-application settings, global flags,
 * tutorial state and profiling settings. The boolean accessors read global flags and fall back to
 * a fixed default when the map or key is absent. getThreshold searches the application settings
 * for a per-URL request threshold and returns -1 when none is usable. The public constructor fills
 * in missing profiling settings from the configuration default, while the JSON constructor stores
 * whatever was parsed.
 */
package com.talnolio.xrebel.sdk.settings;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonCreator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.util.Collections;
import java.util.Map;

/**
 * <p>Represents the current settings for show the different settings changed by the user.</p>
 */
public class UserSettings {

	private static final Logger log = LoggerFactory.getLogger("Settings");

	// globalSettings
	static final String ALLOW_USAGE_REPORTING = "allowUsageReporting";
	static final String ALLOW_PII_REPORTING = "allowPIIReporting";
	static final String AUTO_UPDATE_ENABLED = "autoUpdate";

	public int version = 1;

	public final Map<String, AppSettings> appSettings;

	public final Map<String, Object> globalSettings;

	public final Map<String, Object> tutorialSettings;

	public final ProfilingSettings profilingSettings;

	/**
	 * Used by Jackson; parsed values are stored unchanged, so absent JSON properties leave fields
	 * null and no trace-data default is applied.
	 */
	@JsonCreator
	private UserSettings (@JsonProperty("appSettings") Map<String, AppSettings> appSettings,
						  @JsonProperty("globalSettings") Map<String, Object> globalSettings,
						  @JsonProperty("tutorialSettings") Map<String, Object> tutorialSettings,
						  @JsonProperty("profilingSettings") ProfilingSettings profilingSettings)
	{
		this.appSettings = appSettings;
		this.globalSettings = globalSettings;
		this.tutorialSettings = tutorialSettings;
		this.profilingSettings = profilingSettings;
	}

	public UserSettings(
			Map<String, AppSettings> appSettings,
			Map<String, Object> globalSettings,
			Map<String, Object> tutorialSettings, ProfilingSettings profilingSettings, RebelConfiguration conf) {
		// conf is only read when profiling settings or their traceDataEnabled are missing, so conf
		// may be null only when a complete ProfilingSettings is passed.
		this(appSettings,
			 globalSettings,
			 tutorialSettings,
			 (profilingSettings == null || profilingSettings.traceDataEnabled == null) ? new ProfilingSettings(conf.traceDataDefault) : profilingSettings);
	}

	public @JsonIgnore boolean isReportingEnabled() {
		return getBoolean(globalSettings, ALLOW_USAGE_REPORTING, /*default*/true);
	}

	public @JsonIgnore boolean isPIIEnabled() {
		return getBoolean(globalSettings, ALLOW_PII_REPORTING, /*default*/false);
	}

	public @JsonIgnore boolean isAutoUpdateEnabled() {
		return getBoolean(globalSettings, AUTO_UPDATE_ENABLED, /*default*/true);
	}

	public @JsonIgnore boolean isTraceDataEnabled() {
		// An instance built from JSON may lack profiling settings, and trace data then counts as
		// disabled.
		if (profilingSettings != null && profilingSettings.traceDataEnabled != null) {
			return profilingSettings.traceDataEnabled;
		}

		return false;
	}

	public long getThreshold(String url) {
		// Returns from the first application that yields an entry for this exact URL; a missing
		// thresholds map, URL entry or "value"/"enabled" key, or a non-numeric value, lands in the
		// catch and moves on to the next application.
		for (Map.Entry<String, AppSettings> appEntry : appSettings.entrySet()) {
			try {
				AppSettings appSettings = appEntry.getValue();
				Map<String, Object> urlEntry = getRequestEntry(appSettings, url);
				String value = urlEntry.get("value").toString();
				String enabled = urlEntry.get("enabled").toString();
				// A disabled entry returns -1 at once without checking later applications, e.g.
				// {enabled=true, value=500} gives 500 and {enabled=false, value=500} gives -1.
				if (!Boolean.parseBoolean(enabled)) {
					return -1;
				}
				return Long.parseLong(value);
			}
			catch (Exception ex) {
				// If exception here - cannot read user specific threshold, should use default
				log.debug("Failed to find request threshold");
			}
		}

		return -1; // None specified, XRebel default, i.e. -1, is used
	}

	private boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
		Object value = map != null ? map.get(key) : null;

		// Compares the string form, so Boolean.TRUE and "true" give true while "TRUE" or "yes"
		// give false; the default applies only when the map or key is absent.
		return value != null ? "true".equals(String.valueOf(value)) : defaultValue;
	}

	private Map<String, Object> getRequestEntry(AppSettings appSettings, String url) {
		Map<String, Object> requests = (Map<String, Object>)appSettings.get("thresholds");
		// With no thresholds map the empty map is returned, whose lookups yield null and so fail
		// inside getThreshold's try block like a missing URL.
		return requests != null ? (Map<String, Object>)requests.get(url) : Collections.EMPTY_MAP;
	}

	@Override
	public String toString() {
		return String.format("{version=%s, appSettings=%s, globalSettings=%s, tutorialSettings=%s, profilingSettings=%s}", version, appSettings, globalSettings, tutorialSettings, profilingSettings);
	}
}
