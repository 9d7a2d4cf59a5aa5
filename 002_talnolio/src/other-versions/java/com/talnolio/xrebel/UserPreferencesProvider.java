/*
 * Supplies the current user's root node from the Java preferences API.
 */
package com.talnolio.xrebel;

import java.util.prefs.Preferences;

public class UserPreferencesProvider implements PreferencesProvider {
  public Preferences getPreferences() {
    return Preferences.userRoot();
  }
}
