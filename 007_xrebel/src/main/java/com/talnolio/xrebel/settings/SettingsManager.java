/*
 * Persists per-user settings as JSON in UserSettings.json under the configured settings directory.
 * The constructor reads that file once, fills any missing parts with empty defaults and keeps the
 * result as the live UserSettings instance. Each synchronized mutator changes that instance and
 * then calls save, which rewrites the whole file. loadSettings reads a separate copy from disk,
 * and buildContextKey derives the key used for per-application settings.
 */
package com.talnolio.xrebel.settings;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.DeserializationFeature;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.settings.AppSettings;
import com.talnolio.xrebel.sdk.settings.ProfilingSettings;
import com.talnolio.xrebel.sdk.settings.UserSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SettingsManager implements TraceEnablementChecker {

  private static final Logger LOG = LoggerFactory.getLogger("Settings");

  private final ObjectMapper mapper;
  private final File settingsFile;
  private final UserSettings settings;
  private final RebelConfiguration configuration;

  public static SettingsManager create(RebelConfiguration configuration) {
    return new SettingsManager(configuration);
  }

  SettingsManager(RebelConfiguration configuration) {
    // Unknown JSON properties are ignored, so a file holding fields that UserSettings lacks still
    // loads instead of failing.
    this.mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    this.settingsFile = new File(configuration.settingsDir, "UserSettings.json");
    this.configuration = configuration;
    UserSettings settings = readSettings(settingsFile);
    // readSettings yields null when the path is not a regular file or the JSON cannot be read. In
    // that case, or when both maps are absent, blank settings are built and save writes them over
    // the file.
    if (settings == null || (settings.appSettings == null && settings.globalSettings == null)) {
      LOG.debug("Creating blank user settings");
      settings = new UserSettings(new HashMap<String, AppSettings>(), new HashMap<String, Object>(), new ProfilingSettings(null), configuration);
      this.settings = settings;
      save();
    } else {
      LOG.debug("Loaded user settings: " + settings);
      // Each absent part gets an empty default, so mutators such as putAppSettings can write into
      // the maps without null checks.
      this.settings = new UserSettings(settings.appSettings == null ? new HashMap<String, AppSettings>() : settings.appSettings,
                                       settings.globalSettings == null ? new HashMap<String, Object>() : settings.globalSettings,
                                       settings.profilingSettings == null ? new ProfilingSettings(null) : settings.profilingSettings,
                                       configuration);
    }
  }

  /**
   * Reads the file again on each call and returns a new object, or null if the file is missing or
   * unreadable. The live settings returned by getSettings are not updated.
   */
  public UserSettings loadSettings() {
    return readSettings(settingsFile);
  }

  public UserSettings getSettings() {
    return settings;
  }

  @Override
  public boolean isTraceDataEnabled2() {
    return getSettings().isTraceDataEnabled();
  }

  /**
   * The manager's lock covers both the change and the file write, so two mutators cannot
   * interleave their saves.
   */
  public synchronized void putAppSettings(String contextRoot, AppSettings appSettings) {
    this.settings.appSettings.put(contextRoot, appSettings);
    save();
  }

  public synchronized void setGlobalSettings(Map<String, Object> innerSettings) {
    this.settings.globalSettings = innerSettings;
    save();
  }

  public synchronized void setProfilingSettings(ProfilingSettings settings) {
    this.settings.profilingSettings = settings;
    save();
  }

  /**
   * Never throws. A directory at the path or an unwritable file makes it log and return, and any
   * exception from writing is logged and swallowed. A failed createNewFile only logs, and the
   * canWrite check then stops the write.
   */
  private void save() {
    try {
      if (this.settingsFile.isDirectory()) {
        LOG.error(settingsFile.getAbsolutePath() + " is a directory!");
        return;
      }

      // Create empty file if does not exist
      if (!this.settingsFile.exists()) {
        LOG.debug("Creating settings file");
        if (!this.settingsFile.createNewFile()) {
          LOG.error("Unable to create " + this.settingsFile.getAbsolutePath());
        }
      }

      // If file not writable
      if (!this.settingsFile.canWrite()) {
        LOG.error("Can not save settings: " + this.settingsFile.getAbsolutePath() + " is not writeable!");
        return;
      }

      this.mapper.writeValue(this.settingsFile, this.settings);
      LOG.info("Saved user settings to " + settingsFile.getAbsolutePath());

    } catch (Exception e) {
      LOG.error("Failed to save settings", e);
    }
  }

  /**
   * Returns null both for a missing file and for unparseable content, so callers cannot tell the
   * two apart.
   */
  private UserSettings readSettings(File f) {
    if (!f.isFile()) {
      return null;
    }
    LOG.info("Reading settings from file " + f);
    try {
      UserSettings settings = this.mapper.readValue(f, UserSettings.class);
      LOG.debug("Settings file contents: {}", settings);
      // The configuration is not stored in the JSON, so the parsed parts are rewrapped with it.
      UserSettings result = new UserSettings(settings.appSettings, settings.globalSettings, settings.profilingSettings, configuration);
      return result;
    } catch (Exception e) {
      LOG.error("Failed to read settings file: {}", String.valueOf(e));
      return null;
    }
  }

  public synchronized void resetSettings() {
    this.settings.clearAll();
    this.save();
  }

  @Override
  public String toString() {
    return String.format("SettingsManager{settings:%s}", settings);
  }

  /**
   * Joins the trimmed servlet context name plus "@" with the request's context path, using "/" for
   * an empty or null path. Example: name " Shop " and path "/shop" give "Shop@/shop"; a blank name
   * and an empty path give "/".
   */
  public static String buildContextKey(XrServletContext servletContext, XrHttpServletRequest httpServletRequest) {
    String realContextName = servletContext.getServletContextName();

    String contextRootName = realContextName != null && realContextName.trim().length() > 0 ? (realContextName.trim() + "@") : null;
    String contextPath = httpServletRequest.getContextPath();
    if (contextPath == null || contextPath.equals("")) {
      contextPath = "/";
    }
    return (contextRootName != null ? contextRootName : "") + contextPath;
  }

}
