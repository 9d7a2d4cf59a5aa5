package org.zeroturnaround.jrebel.client.nightly;

import java.io.File;

/** Follows a nightly agent download. */
public interface NightlySetupListener {

  /**
   * Called on the download thread. The last state is COMPLETE, CANCELLED or ERROR.
   */
  void onStateChange(NightlyDownloadState state);

  /** The downloaded agent jar, told before COMPLETE. */
  void onAgentReady(File agent);

  /** Polled between stages; true stops the download with CANCELLED. */
  boolean isCancelled();
}
