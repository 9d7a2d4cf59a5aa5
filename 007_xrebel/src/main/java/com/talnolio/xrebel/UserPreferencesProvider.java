package com.talnolio.xrebel;

import java.util.prefs.Preferences;

/**
 * Simple preferences provider using Java default (user) preferences.
 */
public class UserPreferencesProvider implements PreferencesProvider {
    @Override
    public Preferences getPreferences() {
        // Returns the user root node, shared with any other code that reads or writes user
        // preferences.
        return Preferences.userRoot();
    }
}
