package org.zeroturnaround.common.util;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;

/** Licensing helpers of the IDE clients. */
public class LicenseUtils {

  private static final Log log = Log.getInstance(LicenseUtils.class);

  /** Writes the outcome of a licensing action to the trace log. */
  public static void traceLog(LicensingStatus status) {
    // This shows only at trace level. The status renders as loading, as its failure, or as its
    // valid flag.
    log.trace("Licensing status: {}", status);
  }
}
