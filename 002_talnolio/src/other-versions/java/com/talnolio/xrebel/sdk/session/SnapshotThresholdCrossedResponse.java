/*
 * Browsing-unavailable response for the threshold-crossed reason, carrying the configured session
 * snapshot threshold and the running total read from the crossing event.
 */
package com.talnolio.xrebel.sdk.session;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.og.flat.SnapshotThresholdCrossed;

public class SnapshotThresholdCrossedResponse extends SnapshotBrowsingUnavailableResponse {

  public final int threshold;
  public final long runningTotal;

  public SnapshotThresholdCrossedResponse(SnapshotThresholdCrossed th, RebelConfiguration conf) {
    super(SnapshotBrowsingUnavailableResponse.Reason.SNAPSHOT_THRESHOLD_CROSSED);
    this.threshold = conf.sessionSnapshotThreshold;
    this.runningTotal = th.runningTotal;
  }
}
