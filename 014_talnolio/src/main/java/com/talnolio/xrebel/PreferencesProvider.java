/*
 * Supplies a java.util.prefs.Preferences node to its users.
 */
package com.talnolio.xrebel;

import java.util.prefs.Preferences;

public interface PreferencesProvider {
	public Preferences getPreferences();
}
