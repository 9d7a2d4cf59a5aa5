package org.zeroturnaround.jrebel.ide.common.startup;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The startup choices the user made, kept in the shared preferences.
 */
public class StartupScenarioPreferences {

  static final String KEY_SCENARIO = "startup.scenario";
  static final String KEY_VISITED_ACTIVATED = "startup.settings.visited.activated";

  public static void saveIdeStartupScenario(StartupScenario scenario) {
    // Stored by name, so values saved earlier stop matching a renamed constant; a null scenario
    // throws here.
    prefs().put(KEY_SCENARIO, scenario.name());
  }

  /** The user went on to the startup settings right after activating. */
  public static void saveIdeStartupSettingsVisitedWhileActivated() {
    // Only ever set to true; nothing in this class clears it.
    prefs().putBoolean(KEY_VISITED_ACTIVATED, true);
  }

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }
}
