/*
 * Sends a redeploy statistics notification toward the license server, but only when the last
 * licensing status shows a server license. The check runs on the caller's thread. The notification
 * itself runs later on the shared scheduler's executor, so scheduleRemoteReloadEvent returns
 * without waiting for it.
 */
package com.talnolio.jrebel.remoting.ls;

import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class LicenseServerStatistics {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseServerStatistics.class);

  public void scheduleRemoteReloadEvent() {
    if (!Watcher.getInstance().getLastLicensingStatus().hasServerLicense()) {
      log.trace("Sending remote server sync event to License Server skipped due to missing License Server info");
      return;
    }
    SharedScheduler.getExecutor().execute(this::notifyRedeployObservers);
  }

  void notifyRedeployObservers() {
    StatisticsCollectorFactory.getInstance().notifyRedeployStatisticsObservers();
  }
}
