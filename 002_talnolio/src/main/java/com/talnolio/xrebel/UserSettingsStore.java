/*
 * Keeps user settings in a UserSettings.json file, read through Jackson when the store is created.
 * If nothing usable is read, blank settings are created and saved at once. The mutating methods
 * are synchronized, and each ends with save, which rewrites the whole file. reload reads the file
 * again but returns a new object instead of replacing the one held here.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.settings.AppSettings;
import com.talnolio.xrebel.sdk.settings.UserSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class UserSettingsStore {

  private static final Logger LOG = LoggerFactory.getLogger("Settings");

  private final UserSettings settings;
  private final File file;

  public static UserSettingsStore forDirectory(File dir) {
    return new UserSettingsStore(new File(dir, "UserSettings.json"));
  }

  UserSettingsStore(File file) {
    this(readSettings(file), file);
  }

  UserSettingsStore(UserSettings ll, File file) {
    this.file = file;

    // readSettings gives null for a missing, non-regular or unparsable file; a null appSettings
    // map is also treated as blank, and the blank settings are then saved over the file.
    if (ll == null || ll.appSettings == null) {
      LOG.debug("Creating blank user settings");
      this.settings = new UserSettings(new HashMap<String, AppSettings>(), new HashMap<String, Object>());
      save();
    } else {
      LOG.debug("Loaded user settings: " + ll);
      this.settings = ll;
    }
  }

  /**
   * getSettings still returns the object loaded at creation, not this one.
   */
  public UserSettings reload() {
    return readSettings(file);
  }

  public UserSettings getSettings() {
    return settings;
  }

  public synchronized void setAppSettings(String contextKey, AppSettings settings) {
    // Relies on appSettings being non-null, which the constructor ensures.
    this.settings.appSettings.put(contextKey, settings);
    save();
  }

  public synchronized void setGlobalSettings(Map<String, Object> settings) {
    this.settings.globalSettings = settings;
    save();
  }

  /**
   * Errors are only logged, never thrown, so a failed save leaves the in-memory settings changed
   * while the file stays as it was.
   */
  private void save() {
    OutputStreamWriter w = null;
    try {
      if (file.isDirectory()) {
        LOG.error(file.getAbsolutePath() + " is a directory!");
        return;
      }
      if (!file.exists()) {
        LOG.debug("Creating settings file");
        // A failed create is only logged; the canWrite check below then stops the save.
        if (!file.createNewFile()) {
          LOG.error("Unable to create " + file.getAbsolutePath());
        }
      }
      if (!file.canWrite()) {
        LOG.error("Can not save settings: " + file.getAbsolutePath() + " is not writeable!");
        return;
      }
      // Opening without append truncates the file, so it ends up holding only the current
      // settings.
      w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
      new ObjectMapper().writeValue(w, settings);
      LOG.info("Saved user settings to " + file.getAbsolutePath());
    } catch (Exception ex) {
      LOG.error("Failed to save settings", ex);
    } finally {
      StreamUtils.close(w);
    }
  }

  private static UserSettings readSettings(File file) {
    // null makes the constructor start from blank settings.
    if (!file.isFile()) {
      return null;
    }
    LOG.info("Reading settings from file " + file);
    InputStreamReader r = null;
    try {
      r = new InputStreamReader(new FileInputStream(file), "UTF-8");
      String json = StreamUtils.readAll(r);
      LOG.debug("Settings file contents: {}", json);
      return new ObjectMapper().readValue(json, UserSettings.class);
    } catch (Exception ex) {
      LOG.error("Failed to read settings file: {}", ex + "");
    } finally {
      StreamUtils.close(r);
    }
    return null;
  }

  public synchronized void clear() {
    settings.clearAll();
    save();
  }

  @Override
  public String toString() {
    return String.format("SettingsManager{settings:%s}", settings);
  }

  /**
   * Returns key for the provided context and request.
   */
  public static String contextKey(XrServletContext ctx, XrHttpServletRequest request) {
    // For example, a context name " shop " with an empty context path gives "shop@/"; a blank or
    // null name with path "/app" gives "/app".
    String appName = ctx.getServletContextName();
    if (appName != null && appName.trim().length() > 0) appName = appName.trim() + "@";
    else appName = null;
    String path = request.getContextPath();
    if (path == null || path.equals("")) path = "/";
    return (appName != null ? appName : "") + path;
  }
}
