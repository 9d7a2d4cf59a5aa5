/*
 * Carries the reason snapshot browsing is unavailable; the threshold and out-of-memory subclasses
 * add the values behind their reasons.
 */
package com.talnolio.xrebel.sdk.session;

public class SnapshotBrowsingUnavailableResponse {

  public enum Reason {
    NO_SESSION, SESSION_DISABLED,
    SNAPSHOT_THRESHOLD_CROSSED,
    SNAPSHOT_IS_CURRENTLY_UNAVAILABLE,
    SNAPSHOT_OUT_OF_MEMORY
  }

  /**
   * Fixed at true for every instance and subclass, whatever the reason.
   */
  public final boolean noSession = true;

  /**
   * The reason why snapshot is not available.
   */
  public final Reason reason;

  public SnapshotBrowsingUnavailableResponse(Reason reason) {
    this.reason = reason;
  }
}
