package org.zeroturnaround.javarebel.preferences;

/**
 * Typed lookups of stored values. A missing key gives null or the given default.
 */
public interface ReadOnlyPreferences {

  public String get(String key);

  public String get(String key, String defaultValue);

  public long getLong(String key, long defaultValue);

  public int getInt(String key, int defaultValue);

  public byte[] getBytes(String key, byte[] defaultValue);

  /**
   * The boxed form gives null for a missing key, so callers can tell missing from false.
   */
  public Boolean getBoolean(String key);

  public boolean getBoolean(String key, boolean defaultValue);

}
