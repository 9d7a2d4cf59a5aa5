package org.zeroturnaround.javarebel.preferences;

/**
 * Values as they were when the snapshot was taken, read from one copy so they agree with each
 * other.
 */
public class PreferencesSnapshot {

  private final ReadOnlyPreferences preferences;

  /**
   * Keeps the given instance as it is, so values agree only if the caller passes a copy no later
   * write changes.
   */
  public PreferencesSnapshot(ReadOnlyPreferences preferences) {
    this.preferences = preferences;
  }

  public int getInt(String key, int defaultValue) {
    return preferences.getInt(key, defaultValue);
  }

  public long getLong(String key, long defaultValue) {
    return preferences.getLong(key, defaultValue);
  }

}
