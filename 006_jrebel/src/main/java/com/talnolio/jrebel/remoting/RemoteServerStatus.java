package com.talnolio.jrebel.remoting;

/**
 * Condition of a remote server as last seen by a connection check.
 */
public enum RemoteServerStatus {
  UNKNOWN("Unknown"),
  ONLINE("Online"),
  OFFLINE("Offline");

  /**
   * Text for the UI only. Code compares the constants, not these strings.
   */
  private final String description;

  RemoteServerStatus(String description) {
    this.description = description;
  }

  /** Shown in the server table's status column. */
  public String getDescription() {
    return description;
  }
}
