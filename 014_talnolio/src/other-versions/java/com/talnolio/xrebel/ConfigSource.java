package com.talnolio.xrebel;

import java.util.Collections;
import java.util.Map;

public interface ConfigSource {
  /**
   * ConfigSource that always has empty configuration.
   */
  static final ConfigSource EMPTY = new ConfigSource() {
    // Reports isLoaded() as false, so callers never treat these empty maps as real configuration.
    @Override
    public Map<String, String> getConfigIfLoaded() {
      return Collections.emptyMap();
    }

    @Override
    public Map<String, String> getConfig() {
      return Collections.emptyMap();
    }

    @Override
    public void load() {
    }

    @Override
    public boolean isLoaded() {
      return false;
    }
  };

  /**
   * Returns the configuration.
   * It can wait until conf is loaded.
   */
  Map<String, String> getConfig();

  /**
   * Returns the configuration if available. It should not wait if configuration
   * is not already loaded.
   */
  Map<String, String> getConfigIfLoaded();

  /**
   * Starts loading the configuration.
   */
  void load();

  /**
   * If configuration has been successfully loaded and getConfig() and getConfigIfLoaded()
   * are returning the actual configs.
   */
  boolean isLoaded();
}
