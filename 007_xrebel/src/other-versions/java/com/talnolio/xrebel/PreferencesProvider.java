/*
 * Supplies the Preferences node used to store settings.
 */
package com.talnolio.xrebel;

import java.util.prefs.Preferences;

/**
 * Returns preferences.
 */
public interface PreferencesProvider {
    Preferences getPreferences();
}
