package org.zeroturnaround.jrebel.ide.common.ui.offline;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/** Hears the licence changes that decide whether the work-offline part is shown. */
public interface WorkOfflineUIDelegate {
  /**
   * Also called once by the LicServerPanel constructor with the last known status.
   */
  void licensingStatusChanged(LicensingStatus status);
}
