package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;

public class JRebelLicensingImpl implements JRebelLicensing {

  private static final Log log = Log.getInstance(JRebelLicensingImpl.class);

  @Override
  public <P> LicensingStatus doActivationAction(ActivationAction<P> action, P params) {
    LicensingStatus status;
    try {
      // Only activation failures become a failed status. Any other exception passes up before the
      // status is stored or the listeners hear of it.
      status = LicensingStatus.of(action.activate(params));
    }
    catch (Licensing.ActivationException e) {
      log.info("Activation failed: {}", e.toString());
      status = LicensingStatus.failed(e);
    }
    // Stored before the listeners run, so they also see the new status through the Watcher.
    Watcher.getInstance().setLastLicensingStatus(status);
    for (ActivationFinishedListener listener : LISTENERS) {
      listener.onActivationFinished(status);
    }
    return status;
  }

  public static boolean isValidEvaluation(LicensingStatus status) {
    // Licence info is read only for a valid status.
    return status.isValid() && status.getLicenseInfo().isEvaluation();
  }

  /** Reports whether the licence was activated online or offline. */
  public static void sendConnectivityMessage(boolean offline) {
    IdeMetricsInstance.getInstance().sendMessage((sdkLicenseInfo, userMetadata, jRebelMetadata) ->
        new ReportMessage(MessageType.IdeLicensingConnectivity, sdkLicenseInfo).add("ide.licensing.offline", offline));
  }
}
