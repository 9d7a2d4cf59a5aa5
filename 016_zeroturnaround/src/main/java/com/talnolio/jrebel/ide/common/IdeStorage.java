package com.talnolio.jrebel.ide.common;

import org.zeroturnaround.common.Version;

/**
 * String settings that the IDE keeps for the whole installation or for one module; typed values
 * are stored as their text.
 */
public abstract class IdeStorage {

  private static final String KEY_FORMAT_VERSION = "formatVersion";

  public abstract String getString(String key);

  public abstract void setString(String key, String value);

  /** A value never stored reads as the default. */
  public boolean getProperty(String key, boolean defaultValue) {
    String value = getString(key);
    // Any text other than "true", in any case, reads as false, not as the default.
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public void setProperty(String key, boolean value) {
    setString(key, String.valueOf(value));
  }

  public long getLong(String key, long defaultValue) {
    String value = getString(key);
    try {
      return value == null ? defaultValue : Long.parseLong(value);
    }
    catch (NumberFormatException e) {
      // Text that is not a whole number also reads as the default.
      return defaultValue;
    }
  }

  public void setLong(String key, long value) {
    setString(key, String.valueOf(value));
  }

  public void setFormatVersion(Version version) {
    // Stored as Version.toString, the version without whitespace.
    setString(KEY_FORMAT_VERSION, version.toString());
  }
}
