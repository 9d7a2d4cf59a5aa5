/*
 * Supplies the IntelliJ side of the CommonStartup hooks: a renderer that shows notifications as
 * balloons, the IDE instance, the version provider, the setup importer, licensing status loading,
 * metrics and time-saved dialogs, rebel.xml restoring and framework detection. Dialogs are
 * scheduled on the event dispatch thread with the default modality and report the user's answer
 * through callbacks. stop() runs the base shutdown first and then releases what this class
 * started: the Hybris check, the setup importer, the rebel.xml restorer and the services-view
 * action group.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.talnolio.javarebel.idea.plugin.actions.ServicesViewRunnerActionGroup;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.settings.IntellijJRebelClientAdapter;
import com.talnolio.javarebel.idea.plugin.settings.dialog.MetricsConsentDialog;
import com.talnolio.javarebel.idea.plugin.settings.dialog.TimeSavedDialog;
import com.talnolio.javarebel.idea.plugin.setup.IntellijSetupProjectImporter;
import com.talnolio.javarebel.idea.plugin.update.IntellijPluginLatestVersionProvider;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlRestorer;
import com.talnolio.jrebel.ide.common.IdeInstance;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.metrics.TimeSavedDialogTrigger;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.setup.SetupProjectImporter;

public class IntellijCommonStartup extends CommonStartup {

    /**
     * Ignores the source and shows every notification as a balloon.
     */
    private final UserNotificationRenderer renderer = (source, notification) -> showNotification(notification);
    /**
     * One object serves both as the SetupProjectImporter returned below and as the Disposable
     * released in stop().
     */
    private final Disposable intellijSetupProjectImporter = new IntellijSetupProjectImporter();
    /**
     * Null until startFrameworkDetection runs, hence the null check in stop().
     */
    private HybrisDetectionCheck hybrisRebelXmlExclusionDetection;

    @Override
    public void stop() {
        // The base shutdown runs before the IntelliJ parts are released.
        super.stop();
        if (hybrisRebelXmlExclusionDetection != null) {
            hybrisRebelXmlExclusionDetection.stop();
        }
        intellijSetupProjectImporter.dispose();
        RebelXmlRestorer.stop();
        ServicesViewRunnerActionGroup.stop();
    }

    private void showNotification(final Notification notification) {
        UiUtil.uiAction(() -> IdeaBalloon.show(notification));
    }

    @Override
    @NotNull
    protected UserNotificationRenderer getUserNotificationRenderer() {
        return renderer;
    }

    @Override
    protected void initJRebelClientAdapter() {
        IntellijJRebelClientAdapter.init();
    }

    @Override
    protected void initLicenseNotifier() {
        // The notifier itself starts listening with the first project (JRebelIdeaPlugin.projectOpened); the licensing
        // status it tells of is loaded here.
        Watcher.getInstance().loadLicensingStatus();
    }

    @Override
    @NotNull
    protected IdeInstance createAndGetIdeInstance() {
        return new IntelliJInstallation();
    }

    @Override
    protected void showMetricsConsentDialog(final MetricsConsent.DialogResultCallback callback) {
        // In a headless environment no dialog is shown and the callback is never invoked.
        if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
            // showAndGet returns true when the user confirms, and that answer is passed to the
            // callback.
            ApplicationManager.getApplication().invokeLater(() -> callback.onResult(new MetricsConsentDialog(null).showAndGet()), ModalityState.defaultModalityState());
        }
    }

    @Override
    protected PluginLatestVersionProvider getPluginLatestVersionProvider() {
        return new IntellijPluginLatestVersionProvider();
    }

    @Override
    @NotNull
    protected SetupProjectImporter getSetupProjectImporter() {
        // The cast succeeds because the field holds an IntellijSetupProjectImporter, which has to
        // implement SetupProjectImporter.
        return (SetupProjectImporter) intellijSetupProjectImporter;
    }

    @Override
    protected void scheduleProxySettingsSave() {
        // nothing to schedule for IntelliJ
    }

    @Override
    protected void initTimeSavedDialog() {
        // When the trigger asks, the dialog is scheduled on the event dispatch thread, and the
        // user's answer goes back through the callback the trigger passed in.
        final TimeSavedDialogTrigger.DialogResultProvider provider = (callback) -> {
            final Runnable runner = () -> {
                final boolean show = new TimeSavedDialog(null).showAndGet();
                callback.onResult(show);
            };
            final ModalityState state = ModalityState.defaultModalityState();
            ApplicationManager.getApplication().invokeLater(runner, state);
        };
        TimeSavedDialogTrigger.init(provider);
    }

    @Override
    protected void initRestoreMissingRebelXmls() {
        RebelXmlRestorer.init();
    }

    @Override
    protected void startFrameworkDetection() {
        // Kept so stop() can end the detection and dispose its content-root listener.
        hybrisRebelXmlExclusionDetection = HybrisDetectionCheck.startHybrisDetection();
    }
}
