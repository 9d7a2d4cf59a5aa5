/*
 * Wraps one Eclipse preference node for reading string values and boolean flags. A flag that was
 * never set, or was removed, reads as false. Both flag writers flush the node straight away, so
 * callers never flush it themselves.
 */
package com.talnolio.xrebel.plugin;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Preferences helper class. Helpful when storing values in preference stores.
 */
public class PreferencesHelper {

  private static final Logger log = LoggerFactory.getInstance(PreferencesHelper.class);

  private final IEclipsePreferences prefs;

  public PreferencesHelper(IEclipsePreferences prefs) {
    this.prefs = prefs;
  }

  public boolean hasFlag(String flagName) {
    return prefs.getBoolean(flagName, false);
  }

  public void setFlag(String flagName) {
    prefs.putBoolean(flagName, true);
    flush();
  }

  public void removeFlag(String flagName) {
    prefs.remove(flagName);
    flush();
  }

  public String get(String key, String defaultValue) {
    return prefs.get(key, defaultValue);
  }

  /**
   * Failures are only logged, so setFlag and removeFlag never throw, and the in-memory change
   * stays even if the store write fails.
   */
  private void flush() {
    try {
      prefs.flush();
    }
    catch (BackingStoreException e) {
      log.error("Failed to flush prefs", e);
    }
  }
}
