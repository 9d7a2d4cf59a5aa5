/*
 * Drives the license activation dialog. A static showDialog creates a fresh controller, which
 * builds the dialog with itself as controller, suspends license notifications and listens for
 * finished activations, then undoes both once showDialog returns. Button handlers pass licensing
 * work to one shared single-thread executor and only trace the result. The dialog learns the
 * outcome through onActivationFinished, which moves the update onto the Swing event thread. The
 * dialog, project and email-request flag are volatile, so values written in show are seen by
 * callbacks running on other threads.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.actions.SupportAction;
import com.talnolio.javarebel.idea.plugin.toolwindow.JRebelModulesWindowFactory;
import com.talnolio.javarebel.idea.plugin.util.PluginUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingImpl;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.startup.StartupScenarioPreferences;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelButton;
import org.zeroturnaround.jrebel.ide.common.ui.activation.InitialDataProvider;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;

public class ActivationDialogController
        implements JRebelActivationDialog.Controller, JRebelLicensing.ActivationFinishedListener {

    private static final Log log = Log.getInstance(ActivationDialogController.class);

    private volatile IdeaJRebelActivationDialog dialog;
    private volatile boolean isEmailRequestingDialog;
    private @Nullable volatile Project project;

    /**
     * Static, so all controllers share one worker thread: licensing requests run one at a time, in
     * the order submitted, off the caller's thread.
     */
    private static final Executor executor = ExecutorUtil.newSingleThreadExecutor("rebel-ide-activation-dialog-%d");

    public static void showDialog(@Nullable Project project, @Nullable Component parentComponent) {
        new ActivationDialogController().show(project, parentComponent, null);
    }

    public static void showDialog(@Nullable Project project, @Nullable Component parentComponent, TabsController.Page pageToOpen) {
        new ActivationDialogController().show(project, parentComponent, pageToOpen);
    }

    /**
     * Records the project and creates the dialog. The dialog's constructor already receives this
     * controller while the dialog field is still null.
     */
    private void show(@Nullable Project project, @Nullable Component parentComponent, TabsController.Page pageToOpen) {
        this.project = project;
        dialog = new IdeaJRebelActivationDialog(project, parentComponent, this, pageToOpen);
        // When the dialog is disposed, the metrics consent dialog is shown if it is required.
        dialog.addDisposeListener(e ->
                MetricsConsent.getInstance().showDialogIfRequired(new AdvancedSettingsEditor.ConsentButtonsStateUpdater()));
        // Notifications stay suspended and this controller stays registered until showDialog
        // returns; the two steps are then undone in reverse order.
        LicenseNotifier.getInstance().suspendNewNotifications();
        JRebelLicensing.addActivationFinishedListener(this);
        if (pageToOpen != null) {
            dialog.switchToPage(pageToOpen);
        }
        dialog.showDialog();
        JRebelLicensing.removeActivationFinishedListener(this);
        LicenseNotifier.getInstance().resumeNewNotifications();
    }

    /**
     * Sets the flag before show, so getInitialData reports an email-requesting dialog when the
     * dialog asks for its initial data.
     */
    public void showEmailRequestingDialog(final @Nullable Project project) {
        isEmailRequestingDialog = true;
        show(project, null, null);
    }

    /**
     * Each call creates a new JRebelLicensingImpl instead of keeping one.
     */
    private JRebelLicensing licensing() {
        return new JRebelLicensingImpl();
    }

    @Override
    public void onButtonStartTrial_async(final JRebelTrialOnlineActivationPanel source, final TrialRegistrationFormData formData) {
        // Registration runs on the shared executor; a failure is logged, and a result is only
        // traced here.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LicensingStatus result = licensing().registerTrial(formData);
                    LicenseUtils.traceLog(result);
                } catch (final Exception e) {
                    log.error(e);
                }
            }
        });
    }

    @Override
    public void onButtonActivate(final JRebelTrialOfflineActivationPanel panel, final String text) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The offline panel's text is activated as a token, with no email.
                    LicensingStatus result = licensing().activateLicenseToken(text, null);
                    LicenseUtils.traceLog(result);
                } catch (final Exception e) {
                    log.error(e);
                }
            }
        });
    }

    @Override
    public void onButtonActivate_async(final JRebelLicenseActivationPanel panel, final JRebelLicenseActivationPanel.Data data) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LicensingStatus result;
                    // Activation codes and license server addresses both go through
                    // activateLicenseToken; only the server mode passes the email.
                    switch (data.getMode()) {
                        case ACTIVATION_CODE: {
                            result = licensing().activateLicenseToken(data.getActivationCodeText(), null);
                            break;
                        }
                        case LICENSE_FILE: {
                            result = licensing().activateLicenseFile(data.getLicenseFile());
                            break;
                        }
                        case LICENSE_SERVER: {
                            result = licensing().activateLicenseToken(data.getLicenseServerAddress(), data.getEmail());
                            break;
                        }
                        default:
                            // Error is not an Exception, so the handler below does not catch it,
                            // and an unknown mode ends the task without a log entry from this
                            // class.
                            throw new Error("unsupported mode returned");
                    }
                    LicenseUtils.traceLog(result);
                } catch (final Exception e) {
                    log.error(e);
                }
            }
        });
    }

    @Override
    public @NotNull JRebelLicenseActivationPanel.Data getInitialData() {
        // Initial form data is derived from stored preferences and the default configuration,
        // adjusted by the email-request flag.
        InitialDataProvider provider = new InitialDataProvider(PreferencesWrapper.getInstance(), JRebelConfiguration.getDefault());
        provider.setEmailRequestingDialog(isEmailRequestingDialog);
        return provider.getInitialData();
    }

    @Override
    public void onActivationFinished(final LicensingStatus licensingStatus) {
        log.info("onActivationFinished with: " + licensingStatus);
        // The listener may be called off the Swing thread, so the status is passed to the dialog
        // on the event thread, and any failure there is logged.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.setActivationLicensingStatus(licensingStatus);
                } catch (Exception e) {
                    log.error(e);
                }
            }
        });
    }

    private void onEnableProjectsButtonClick() {
        StartupScenarioPreferences.saveIdeStartupSettingsVisitedWhileActivated();
        // Opening the tool window is deferred with invokeLater, so it runs after the dialog is
        // disposed below.
        ApplicationManager.getApplication().invokeLater(new Runnable() {

            @Override
            public void run() {
                JRebelModulesWindowFactory.openJRebelModulesWindow(null);
            }

        });
        dialog.dispose();
    }

    @Override
    public void onCloseClick() {
        dialog.dispose();
    }

    @Override
    public void configureCloseButtonForValidLicense(ActivationPanelButton closeButton, LicenseChangeTracker tracker) {
        log.info("configureCloseButtonForValidLicense");
        // A first-time activation or a started trial turns the close button into an
        // enable-projects button; any other valid license gets a plain close button.
        if (tracker.isLicenseActivatedForFirstTime() || tracker.isTrialActivated()) {
            closeButton.configure(ActivationPanelButton.Content.ENABLE_PROJECTS, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onEnableProjectsButtonClick();
                }
            });
        } else {
            closeButton.configure(ActivationPanelButton.Content.CLOSE, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onCloseClick();
                }
            });
        }
    }

    @Override
    public void configureSupportButton(ActivationPanelButton button) {
        button.configure(ActivationPanelButton.Content.CONTACT_SUPPORT, event -> {
            // The project is read at click time; without one, it is guessed from the button.
            Project supportProject = (project != null) ? project : PluginUtil.guessCurrentProject(button);
            SupportAction.openDialog(supportProject);
        });
    }

    @Override
    public void configureResendEmailButton(ActivationPanelButton button) {
        button.configure(ActivationPanelButton.Content.RESEND_EMAIL, e -> {
            // The resend request runs on the shared executor, and the dialog closes at once
            // without waiting for it.
            executor.execute(() ->
                    Watcher.getInstance().getLicensing().resendEmailVerification()
            );
            dialog.dispose();
        });
        // dialog is still null if this runs during the dialog's construction in show, because the
        // field is assigned only after the constructor returns. The default button is then not
        // set.
        if (dialog != null) {
            dialog.getRootPane().setDefaultButton(button);
        }
    }

}
