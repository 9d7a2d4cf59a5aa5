/*
 * Manages JRebel's automatic save and compilation in IntelliJ. When a project launches, it decides
 * whether the IDE already qualifies, whether to reapply a stored choice, or whether to ask the
 * user with AutoCompileDialog. It can then run a callback on a pooled thread after waiting for
 * pending builds. A choice is persisted through AutoCompileEnablement and pushed into IDE-wide
 * settings (auto-make while running, auto-save when inactive) and into each open project's
 * compile-on-save flag. JRebel's per-project marker records that JRebel made that change.
 * BuildManagerTracker reports running builds, and each setting change sends a metrics event tagged
 * with its source.
 */
package com.talnolio.javarebel.idea.plugin.feature.autocompile;

import com.intellij.compiler.CompilerWorkspaceConfiguration;
import com.intellij.compiler.server.BuildManager;
import com.intellij.ide.GeneralSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.TaskInfo;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.wm.WindowManager;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.settings.state.JRebelWorkspaceConfiguration;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;

public class AutoCompileFeature {

    private static final Log log = Log.getInstance(AutoCompileFeature.class);
    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(AutoCompileFeature.class);
    /**
     * Read once at class load, with a default of true. When false, the after-launch task runs its
     * callback without waiting for builds.
     */
    private static final boolean WAIT_AUTOCOMPILE = RebelConf.getBooleanOrDefault("rebel.ide.intellij.wait.autocompile.before.rsync", true);

    /**
     * Eagerly created singleton, returned by getInstance.
     */
    private static final AutoCompileFeature instance = new AutoCompileFeature();

    /**
     * Thin wrapper over IDE storage and holds no state of its own, so every read reflects the
     * persisted flags.
     */
    private final AutoCompileEnablement enablement = new AutoCompileEnablement();

    /**
     * Describes the background progress indicator shown while waitForProjectBeingBuilt runs. It
     * cannot be cancelled, so it has no cancel text or tooltip.
     */
    private class WaitProjectBuildTaskInfo implements TaskInfo {

        @Nullable
        @Override
        public @NlsContexts.Button String getCancelText() {
            return null;
        }

        @Nullable
        @Override
        public @NlsContexts.Tooltip String getCancelTooltipText() {
            return null;
        }

        @NotNull
        @Override
        public @NlsContexts.ProgressTitle String getTitle() {
            return "Waiting for completion of project build";
        }

        @Override
        public boolean isCancellable() {
            return false;
        }

    }

    public static AutoCompileFeature getInstance() {
        return instance;
    }

    /**
     * Same as the two-argument form, with no follow-up task.
     */
    public void notifyProjectLaunched(Project project) {
        notifyProjectLaunched(project, null);
    }

    /**
     * Checks in order: IDE settings already qualify, dialog already seen, setup guide has handled
     * or is still showing the step, otherwise show the dialog. runAfterForked makes sure runAfter
     * is started exactly once. In the dialog case, the dialog runnable starts it after the user
     * answers, and here wasEnabledBefore is still false.
     */
    public void notifyProjectLaunched(Project project, Runnable runAfter) {
        // Runs before the checks because migration can switch on IDE auto-save, which
        // isFeatureAlreadyEnabled reads.
        migrateAutoSaveSettings();
        boolean runAfterForked = false;
        boolean wasEnabledBefore = false;
        if (isFeatureAlreadyEnabled(project)) {
            wasEnabledBefore = true;
            log.info("Not showing dialog - looks enabled by user");
        } else if (hasSeenDialog()) {
            log.info("Not showing dialog - marked as seen");
            if (isFeatureEnabled()) {
                // The stored choice is on, but this project or the IDE does not match it. Only
                // this project's compile-on-save and JRebel marker are set here; the IDE-wide
                // settings are left alone.
                updateProjectConfiguration(project, true, true);
            }
        } else {
            SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
            SetupGuideMessenger.OverallState overallState = messenger.getOverallState();
            if (messenger.isAutocompileSkipped()
                || messenger.isAutocompileEnabled()) {
                log.info("Will not show dialog as autocompile step has been passed in setup guide");
            } else if (overallState == SetupGuideMessenger.OverallState.SHOWN) {
                log.info("Will not show dialog as SG is still open");
            } else {
                log.info("Will show dialog");
                // Deferred to the Swing event thread, where the dialog must be created and shown.
                SwingUtilities.invokeLater(showDialogRunnable(project, wasEnabledBefore, runAfter));
                runAfterForked = true;
            }
        }
        if (!runAfterForked) {
            launchAfterTask(project, wasEnabledBefore, runAfter);
        }
    }

    private void launchAfterTask(Project project, boolean wasEnabledBefore, Runnable runAfter) {
        // With no callback, nothing is scheduled, so the build wait is skipped too.
        if (runAfter != null) {
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                // Runs off the UI thread because the wait can sleep for minutes. The settings are
                // checked again here because the dialog may have just changed them.
                if (WAIT_AUTOCOMPILE && isFeatureAlreadyEnabled(project)) {
                    ProgressManager.getInstance().runProcess(
                        () -> waitForProjectBeingBuilt(project, wasEnabledBefore),
                        new BackgroundableProcessIndicator(project, new WaitProjectBuildTaskInfo()));
                }
                // Runs whether or not the wait above took place.
                runAfter.run();
            });
        }
    }

    /**
     * If autocompile was not enabled before, schedules a build and waits two seconds for it to start.
     * Then waits while changed files remain unbuilt and while a build is running.
     *
     * @param project project to wait for
     */
    protected void waitForProjectBeingBuilt(Project project, boolean wasEnabledBefore) {
        // When the feature was only just turned on, nothing has triggered a build yet, so one is
        // scheduled first.
        if (!wasEnabledBefore) {
            BuildManager.getInstance().scheduleAutoMake();
            sleep(2_000);
        }
        List<String> filesChanged = BuildManager.getInstance().getFilesChangedSinceLastCompilation(project);
        // Starts at -1 so the first list size never counts as a repeat.
        int previousSize = -1;
        int thisSizeVisited = 0;
        while (filesChanged != null && !filesChanged.isEmpty()) {
            // The loop gives up after the same size is read five times in a row. Example: sizes
            // 3,3,3,3,3 give counts 1,2,3,4,5, and the fifth read breaks after about 8 s of
            // sleeping. Any change in size resets the count to 1, so a list that keeps shrinking
            // keeps the loop waiting.
            if (filesChanged.size() == previousSize) {
                thisSizeVisited++;
                if (thisSizeVisited > 4) {
                    consoleLog.warn("The following files are still not built: {}. Stopping waiting.",
                        filesChanged.stream().collect(Collectors.joining(", ")));
                    break;
                }
            } else {
                thisSizeVisited = 1;
            }
            previousSize = filesChanged.size();
            consoleLog.info("Waiting for {} {} to build...", filesChanged.size(), (filesChanged.size() == 1 ? "file" : "files"));
            sleep(2_000);
            filesChanged = BuildManager.getInstance().getFilesChangedSinceLastCompilation(project);
        }
        // Caps the second loop at 30 polls of 2 s. The loop ends sooner once BuildManagerTracker
        // reports no open session for the project.
        int i = 0;
        // Wait until the compilation is finished for additional minute
        while (BuildManagerTracker.isBeingBuilt(project) && i < 30) {
            consoleLog.info("Waiting for build to finish...");
            sleep(2_000);
            i++;
        }
    }

    /**
     * Interruption restores the thread's interrupt flag and is rethrown unchecked, which ends the
     * wait early.
     */
    private static void sleep(long timeMs) {
        try {
            Thread.sleep(timeMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * A user left in the older auto-compile-only state gets auto-save switched on, both in storage
     * and in the IDE general settings.
     */
    private void migrateAutoSaveSettings() {
        if (enablement.getFeatureEnabled() == AutoCompileEnablement.FeatureEnablement.ENABLED_AUTO_COMPILE) {
            log.trace("Marking autosave feature as enabled - user has autocompile feature enabled, but autosave feature disabled and is on IntelliJ 2018.2 or newer version");
            setAutoSaveFeatureEnabled(true);
        }
    }

    private boolean hasSeenDialog() {
        return enablement.hasSeenConfirmationDialog();
    }

    /**
     * Marks the dialog as seen before showing it. Enables everything on OK; on cancel it only
     * sends a metrics event and leaves the settings unchanged. In both cases it then starts the
     * follow-up task.
     */
    private Runnable showDialogRunnable(Project project, boolean wasEnabledBefore, Runnable runAfter) {
        return () -> {
            JFrame frame = WindowManager.getInstance().getFrame(project);
            AutoCompileDialog dialog = new AutoCompileDialog(frame);
            // Saved before showAndGet so the prompt will not come back, even if the dialog is
            // closed without an answer.
            saveHasSeenFeature();
            boolean result = dialog.showAndGet();
            log.debug("Dialog show result: {}", result);
            SettingChangeSource settingChangeSource = SettingChangeSource.DIALOG;
            if (result) {
                setAutoCompileEnabledImpl(true, settingChangeSource);
            } else {
                sendMetricsEvent(false, settingChangeSource);
            }
            launchAfterTask(project, wasEnabledBefore, runAfter);
        };
    }

    private void saveHasSeenFeature() {
        enablement.setHasSeenConfirmationDialog();
    }

    /**
     * True only when all three hold: auto-make while the application runs, auto-save when
     * inactive, and this project's make-on-save.
     */
    public static boolean isFeatureAlreadyEnabled(Project project) {
        if (!getAutomakeDuringRunValue()) {
            return false;
        }
        if (!GeneralSettings.getInstance().isAutoSaveIfInactive()) {
            return false;
        }

        CompilerWorkspaceConfiguration ideaWorkspaceConfiguration = CompilerWorkspaceConfiguration.getInstance(project);
        return ideaWorkspaceConfiguration.MAKE_PROJECT_ON_SAVE;
    }

    /**
     * Does nothing when the stored state already matches. Passes verbose=false so no console
     * notice is printed per project.
     */
    public void setAutoCompileEnabledFromSetupGuide(boolean enabled) {
        if (enabled == isFeatureEnabled()) {
            log.debug("Setting not updated, still was {}", enabled);
            return;
        }
        setAutoCompileEnabledImpl(enabled, SettingChangeSource.SETUP_GUIDE, false);
    }

    public void setAutoCompileEnabledFromConfiguration(boolean enabled) {
        if (enabled == isFeatureEnabled()) {
            log.debug("Setting not updated, still was {}", enabled);
            return;
        }
        setAutoCompileEnabledImpl(enabled, SettingChangeSource.CONFIGURATION);
    }

    /**
     * Package-level entry point that always prints the console notice for enabled projects.
     */
    void setAutoCompileEnabledImpl(boolean enabled, SettingChangeSource source) {
        setAutoCompileEnabledImpl(enabled, source, true);
    }

    /**
     * Marks the dialog seen so it will not appear later. Then updates the IDE auto-make setting,
     * the stored flags, IDE auto-save and every open project, and finally reports the change.
     * Projects opened later are brought in line by notifyProjectLaunched or
     * disableAutoCompileIfNeeded.
     */
    private void setAutoCompileEnabledImpl(boolean enabled, SettingChangeSource source, boolean verbose) {
        log.info("Setting autocompile feature enabled: {}, source: {}", enabled, source);
        saveHasSeenFeature();
        setAutomakeDuringRunValue(enabled);
        setAutoCompileEnabled(enabled);
        setAutoSaveFeatureEnabled(enabled);
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            updateProjectConfiguration(project, enabled, verbose);
        }
        sendMetricsEvent(enabled, source);
    }

    /**
     * Enabling sets the inactivity timeout to 10; disabling sets it to 15.
     */
    private void setAutoSaveFeatureEnabled(boolean enableFeature) {
        GeneralSettings generalSettings = GeneralSettings.getInstance();
        if (enableFeature) {
            enablement.setAutoSaveFeatureEnabled(true);
            generalSettings.setAutoSaveIfInactive(true);
            generalSettings.setInactiveTimeout(10);
        } else {
            enablement.setAutoSaveFeatureEnabled(false);
            generalSettings.setAutoSaveIfInactive(false);
            generalSettings.setInactiveTimeout(15);
        }
    }

    void setAutoCompileEnabled(boolean enableFeature) {
        enablement.setAutoCompileFeatureEnabled(enableFeature);
    }

    /**
     * Disabling only touches projects whose JRebel marker says JRebel turned compile-on-save on,
     * so a value the user set stays as it is. Enabling always sets both flags.
     */
    private void updateProjectConfiguration(Project project, boolean enabled, boolean verbose) {
        JRebelWorkspaceConfiguration rebelWorkspaceConfiguration = JRebelWorkspaceConfiguration.getInstance(project);
        if (!enabled && !rebelWorkspaceConfiguration.jrebelEnabledAutocompile) {
            log.debug("Did not edit project {} feature enablement", project.getName());
        } else {
            log.info("Set project {} feature enabled: {}", project.getName(), enabled);
            CompilerWorkspaceConfiguration.getInstance(project).MAKE_PROJECT_ON_SAVE = enabled;
            rebelWorkspaceConfiguration.jrebelEnabledAutocompile = enabled;
            if (enabled && verbose) {
                consoleLog.info("JRebel enabled automatic compilation for this project. You can disable this setting from Help > JRebel > Configuration > Advanced > Miscellaneous.");
            }
        }
    }

    /**
     * Both enabled states count; only DISABLED gives false.
     */
    public boolean isFeatureEnabled() {
        return enablement.getFeatureEnabled() != AutoCompileEnablement.FeatureEnablement.DISABLED;
    }

    /**
     * If the feature is disabled, turns compile on save off for the project
     * when it had been enabled by JRebel.
     *
     * @param project project being opened now
     */
    void disableAutoCompileIfNeeded(Project project) {
        if (!isFeatureEnabled()) {
            updateProjectConfiguration(project, false, true);
        }
    }

    /**
     * Collects the current IDE values for metrics: the auto-make-while-running flag, the auto-save
     * timeout and the compile-on-save state.
     */
    public Map<String, Object> getMetricsProperties() {
        Map<String, Object> result = new HashMap<>();
        result.put("ide.intellij.autocompile-when-running", getAutomakeDuringRunValue());
        result.put("ide.intellij.autosave", getAutoSaveIfInactiveMetric());
        result.putAll(getCompileOnSaveMetric());
        return result;
    }

    /**
     * Returns the inactivity timeout when auto-save is on, and -1 when it is off.
     */
    private int getAutoSaveIfInactiveMetric() {
        GeneralSettings generalSettings = GeneralSettings.getInstance();
        if (generalSettings.isAutoSaveIfInactive()) {
            return generalSettings.getInactiveTimeout();
        }
        return -1;
    }

    /**
     * IntelliJ advanced setting that allows auto-make while an application is running.
     */
    static boolean getAutomakeDuringRunValue() {
        return AdvancedSettings.getBoolean("compiler.automake.allow.when.app.running");
    }

    static void setAutomakeDuringRunValue(boolean value) {
        AdvancedSettings.setBoolean("compiler.automake.allow.when.app.running", value);
    }

    /**
     * Reports true if any open project has make-on-save. With no open projects the key is left out
     * entirely.
     */
    private Map<String, Object> getCompileOnSaveMetric() {
        Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
        if (openProjects.length == 0) {
            return Collections.emptyMap();
        }
        final String metricKey = "ide.autocompile";
        for (Project project : openProjects) {
            CompilerWorkspaceConfiguration workspaceConfiguration = CompilerWorkspaceConfiguration.getInstance(project);
            if (workspaceConfiguration.MAKE_PROJECT_ON_SAVE) {
                return Collections.singletonMap(metricKey, true);
            }
        }
        return Collections.singletonMap(metricKey, false);
    }

    /**
     * The message is built inside the callback, which supplies the license info it needs.
     */
    private void sendMetricsEvent(boolean enabled, SettingChangeSource source) {
        IdeMetricsInstance.getInstance().sendMessage((sdkLicenseInfo, userMetadata, jRebelMetadata) -> {
            ReportMessage message = new ReportMessage(MessageType.IntellijAutoCompile, sdkLicenseInfo);
            message.add("intellij.autocompile.source", source.metricsSource);
            message.add("intellij.autocompile.value", enabled);
            return message;
        });
    }

    /**
     * Where a setting change came from. Each constant carries the string sent as the metrics
     * source.
     */
    enum SettingChangeSource {

        DIALOG("confirmation-dialog"),
        SETUP_GUIDE("setup-guide"),
        CONFIGURATION("jrebel-configuration");

        private final String metricsSource;

        SettingChangeSource(String metricsSource) {
            this.metricsSource = metricsSource;
        }

    }

}
