package org.zeroturnaround.jrebel.ide.common.nps;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Shows the score survey ("how likely are you to recommend ...") once per user: a while after
 * start, when the IDE can show it. The score goes to the usage reports with the number of remote
 * servers in use.
 */
public class IdeNPSShower {

  private static final Log log = Log.getInstance(IdeNPSShower.class);
  static final String KEY_SHOWN = "nps.shown";

  /** The IDE side of the survey. */
  public interface Controller {

    int getActiveRemoteServerCount();

    void doShow(NPSListener listener);

    boolean canShow();
  }

  /** After delayMs, shows the survey through the controller unless the user has seen it. */
  public static void init(int delayMs, Controller controller) {
    // This is a single attempt. If the survey cannot be shown at that moment, it is not tried
    // again.
    SharedScheduler.getExecutor().schedule(() -> showIfDue(controller), delayMs, TimeUnit.MILLISECONDS);
  }

  static void showIfDue(Controller controller) {
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    // The flag is stored when the survey is shown, not when it is answered, so closing it without
    // a score still counts as seen.
    if (prefs.getBoolean(KEY_SHOWN, false) || !controller.canShow()) {
      return;
    }
    controller.doShow(new NPSListener() {
      @Override
      public void onShow() {
        // This is the only place the shown flag is written.
        prefs.putBoolean(KEY_SHOWN, true);
      }

      @Override
      public void onSelected(int rating) {
        log.info("Score survey answered: {}", rating);
        // The remote server count is read at the moment the score is sent.
        IdeMetricsInstance.getInstance().sendMessage((sdkLicenseInfo, userMetadata, jRebelMetadata) ->
            new ReportMessage(MessageType.IdeNpsRating, sdkLicenseInfo).add("rating", rating)
                .add("remoteServers", controller.getActiveRemoteServerCount()));
      }

      @Override
      public void onCancel() {
        log.info("Score survey closed without a score");
      }
    });
  }
}
