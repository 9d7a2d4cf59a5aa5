package org.zeroturnaround.jrebel.client.preferences;

import java.io.File;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * The preference store shared by the IDE client and the agent processes on this machine. Its
 * directory is the system property rebel.metadata.path, else .rebel in the user's home.
 */
public class PreferencesWrapper {

  private static final PreferencesWrapper INSTANCE = new PreferencesWrapper();

  public static PreferencesWrapper getInstance() {
    return INSTANCE;
  }

  public Preferences getPrefs() {
    // Resolved on every call, so a change to the property reaches every later read and write.
    String path = System.getProperty("rebel.metadata.path");
    // Only an unset property falls back to .rebel in the user's home.
    File dir = path != null ? new File(path) : new File(System.getProperty("user.home"), ".rebel");
    return PreferencesFactory.getInstance(dir);
  }

  public StringPref getStringPref(String key, String defaultValue) {
    return new StringPref(key, defaultValue);
  }

  /** One string entry of the store. */
  public class StringPref {
    private final String key;
    private final String defaultValue;

    StringPref(String key, String defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
    }

    public String getValue() {
      // The default is returned while the key is absent.
      return getPrefs().get(key, defaultValue);
    }

    public void setValue(String value) {
      getPrefs().put(key, value);
    }
  }
}
