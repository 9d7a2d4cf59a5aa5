/*
 * Supplies the current user's root node from java.util.prefs as the preferences store.
 */
package com.talnolio.xrebel;

import java.util.prefs.Preferences;

/**
 * User root preferences.
 */
public class UserRootPreferences implements PreferencesProvider {

  @Override
  public Preferences getPreferences() {
    return Preferences.userRoot();
  }
}
