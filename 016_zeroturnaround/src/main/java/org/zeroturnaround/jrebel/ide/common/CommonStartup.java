package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.List;

import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProject;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProjectsCache;
import org.zeroturnaround.jrebel.ide.common.setup.SetupProjectImporter;

/**
 * What every IDE plug-in does when it starts, in order: its client adapter, its IDE instance,
 * the notification renderer, the licence notifier, the metrics consent (asked once), the check for
 * a newer plug-in (in the background), the projects a setup left to configure, the proxy settings
 * for the agent, the time-saved dialog, rebel.xml restoring and framework detection. The IDE
 * supplies each piece.
 */
public abstract class CommonStartup {

  private static final Log log = Log.getInstance(CommonStartup.class);

  /**
   * Null until start has run.
   */
  private IdeInstance ideInstance;

  public void start() {
    // Must run first, so later steps get the IDE's adapter rather than the plain one, whose
    // getClientSettings throws.
    initJRebelClientAdapter();
    ideInstance = createAndGetIdeInstance();
    // The renderer is set before anything can send a notification, including the newer-plug-in
    // check.
    UserNotifications.getInstance().setRenderer(getUserNotificationRenderer());
    initLicenseNotifier();
    // The dialog must be set before the next line. Otherwise showDialogIfPossible returns false
    // and nothing is asked.
    MetricsConsent.getInstance().setDialog(this::showMetricsConsentDialog);
    // The answer is only logged; MetricsConsent stores the state itself.
    MetricsConsent.getInstance().showDialogIfRequired(accepted -> log.info("Metrics consent answered: {}", accepted));
    PluginLatestVersionProvider versionProvider = getPluginLatestVersionProvider();
    // A null provider skips the check.
    if (versionProvider != null) {
      // Runs on the scheduler, so the version lookup does not hold up startup.
      SharedScheduler.getExecutor().submit(() -> checkForNewerPlugin(versionProvider));
    }
    List<SetupImportProject> setupProjects = SetupImportProjectsCache.getInstance().getPendingProjects();
    // The importer is called only when projects are pending.
    if (!setupProjects.isEmpty()) {
      getSetupProjectImporter().importProjects(setupProjects);
    }
    scheduleProxySettingsSave();
    initTimeSavedDialog();
    initRestoreMissingRebelXmls();
    startFrameworkDetection();
  }

  public void stop() {
    // Cleared so the consent dialog is never shown after stop.
    MetricsConsent.getInstance().setDialog(null);
  }

  public IdeInstance getIdeInstance() {
    return ideInstance;
  }

  private void checkForNewerPlugin(PluginLatestVersionProvider provider) {
    try {
      String latest = provider.getLatestVersion();
      // Throws IllegalStateException under the plain adapter; the catch below logs it.
      String current = JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion();
      // Nothing is shown when either version is unknown, or when the latest is not strictly newer.
      if (latest != null && current != null && new Version(latest).isAfter(new Version(current))) {
        UserNotifications.getInstance()
            .startNotification(Repeat.RECURRING, Area.IDE, Level.INFO)
            .setMessage(new HtmlMessageProducer("New agent version available",
                "Version " + latest + " of the plug-in is available. " + HtmlUtils.link("openUpdatePageRelease", "Update")))
            .send();
      }
    } catch (RuntimeException e) {
      // Any runtime failure is logged rather than thrown, so it never reaches the scheduler.
      log.warn("Checking for a newer plug-in failed", e);
    }
  }

  protected abstract UserNotificationRenderer getUserNotificationRenderer();

  protected abstract void initJRebelClientAdapter();

  protected abstract void initLicenseNotifier();

  protected abstract IdeInstance createAndGetIdeInstance();

  protected abstract void showMetricsConsentDialog(MetricsConsent.DialogResultCallback callback);

  protected abstract PluginLatestVersionProvider getPluginLatestVersionProvider();

  protected abstract SetupProjectImporter getSetupProjectImporter();

  protected abstract void scheduleProxySettingsSave();

  protected abstract void initTimeSavedDialog();

  protected abstract void initRestoreMissingRebelXmls();

  protected abstract void startFrameworkDetection();
}
