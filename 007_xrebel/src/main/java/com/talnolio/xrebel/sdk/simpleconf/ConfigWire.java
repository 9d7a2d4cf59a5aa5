/*
 * Immutable holder pairing a list of configuration strings with a last-modified timestamp.
 */
package com.talnolio.xrebel.sdk.simpleconf;

import java.util.List;

public class ConfigWire {
  public final List<String> config;
  public final long lastModified;

  public ConfigWire(List<String> config, long lastModified) {
    this.config = config;
    this.lastModified = lastModified;
  }
}
