/*
 * Reports a snapshot refused because its running total crossed the configured threshold, and keeps
 * both numbers for the client.
 */
package com.talnolio.xrebel.sdk.session;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.objectgraph.flat.SnapshotThresholdCrossed;

public class SnapshotThresholdCrossedResponse extends SnapshotBrowsingUnavailableResponse {
  public final int threshold;

  /**
   * The running total reported when the threshold was crossed.
   */
  public final long runningTotal;

  public SnapshotThresholdCrossedResponse(SnapshotThresholdCrossed e, RebelConfiguration conf) {
    super(SnapshotBrowsingUnavailableResponse.Reason.SNAPSHOT_THRESHOLD_CROSSED);
    // The threshold is read from the configuration once, at construction, so later configuration
    // changes leave this response unchanged.
    this.threshold = conf.snapshotThreshold;
    this.runningTotal = e.runningTotal;
  }
}
