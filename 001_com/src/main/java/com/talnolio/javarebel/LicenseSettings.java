package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/** The licence server settings kept in the shared preference store: keep-offline and the offline lease. */
final class LicenseSettings {

  private static final String KEY_KEEP_OFFLINE = "ide.license-server.keep-offline";
  static final String KEY_OFFLINE_LEASE = "ide.license-server.offline-lease";

  private static final LicenseSettings INSTANCE = new LicenseSettings();

  static LicenseSettings getInstance() {
    return INSTANCE;
  }

  /**
   * False when never set.
   */
  boolean isKeepOffline() {
    return prefs().getBoolean(KEY_KEEP_OFFLINE, false);
  }

  void setKeepOffline(boolean keepOffline) {
    prefs().putBoolean(KEY_KEEP_OFFLINE, keepOffline);
  }

  String getOfflineLease() {
    // null when no lease was stored, which loadFromStorage takes as no lease.
    return prefs().get(KEY_OFFLINE_LEASE);
  }

  void setOfflineLease(String lease) {
    prefs().put(KEY_OFFLINE_LEASE, lease);
  }

  /** Drops the stored offline lease. */
  void clear() {
    // Keep-offline stays as it was set.
    prefs().remove(KEY_OFFLINE_LEASE);
  }

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }
}
