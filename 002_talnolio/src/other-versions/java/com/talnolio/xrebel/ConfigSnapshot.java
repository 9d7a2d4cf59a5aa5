/*
 * Holds configuration lines together with the file modification time they were read at, both set
 * once.
 */
package com.talnolio.xrebel;

import java.util.List;

/**
 * Represents a snapshot of config.
 */
public class ConfigSnapshot {
  public final List<String> lines;
  public final long lastModified;

  public ConfigSnapshot(List<String> lines, long lastModified) {
    this.lines = lines;
    this.lastModified = lastModified;
  }
}
