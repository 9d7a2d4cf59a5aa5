package com.talnolio.xrebel.conf;

/**
 * A source of configuration values by name; null when the name is not set.
 */
public interface PropertySource {

  /**
   * Returns null for a name that is not set, so callers need a default.
   */
  String getProperty(String name);

}
