/*
 * Abstraction for getting the Preferences node that settings are read from and written to.
 */
package com.talnolio.xrebel;

import java.util.prefs.Preferences;

public interface PreferencesProvider {
  Preferences getPreferences();
}
