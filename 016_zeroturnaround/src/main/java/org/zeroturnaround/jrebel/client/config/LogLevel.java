package org.zeroturnaround.jrebel.client.config;

/** Log levels of the IDE client that the settings offer. */
public enum LogLevel {
  /**
   * Names must match the file's value exactly, since logLevel() parses them with valueOf.
   */
  ERROR, WARN, INFO, DEBUG, TRACE
}
