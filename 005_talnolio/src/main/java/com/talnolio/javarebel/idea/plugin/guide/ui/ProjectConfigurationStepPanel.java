/*
 * Step card for project configuration that explains how to enable JRebel per module for local or
 * remote setup. It also offers an "Enable JRebel" button that enables JRebel for every supported
 * module of the project at once. Both the button and the wording of the local-setup bullet depend
 * on whether the project has at most three supported modules. This is re-checked each time the
 * card is expanded, and the bullet is rebuilt only when the answer changes. Bulk enabling runs as
 * a background task, and UI updates such as disabling the button, completing the step and sending
 * notifications are posted back with invokeLater.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.actions.ToggleRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.module.RebelModuleManager;
import com.talnolio.javarebel.idea.plugin.reactivestreams.ReactiveStreamsUtil;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;
import com.talnolio.jrebel.ide.common.guide.model.GuideModelStep;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class ProjectConfigurationStepPanel extends StepPanel {

    private static final Log log = Log.getInstance(ProjectConfigurationStepPanel.class);
    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(ProjectConfigurationStepPanel.class);

    /**
     * Inclusive limit on supported modules for showing the bulk button: 3 modules shows it, 4
     * hides it.
     */
    private static final int MAX_MODULES_FOR_ENABLE_ALL_BUTTON = 3;

    private final Project project;

    /**
     * Created in getMarkAsCompleteButton and null until then, which is why each use checks for
     * null.
     */
    private SkipButton enableJRebelButton;
    /**
     * Placeholder that updateLocalSetupContent refills, so the local-setup bullet can change
     * without rebuilding the whole instructions panel.
     */
    private JPanel localSetupBulletWrapper;
    /**
     * Last visibility decision for the bulk button; null means the bullet has not been built yet,
     * so the first update always builds it.
     */
    private Boolean lastShowEnableAllButton;

    public ProjectConfigurationStepPanel(GuideModelStep step, Project project) {
        super(step);
        this.project = project;
    }

    @Override
    protected JComponent createInstructionsComponent(GuideModel.Step stepEnum) {
        JPanel p = createInstructionsPanel();

        Icon remoteColIcon = RebelImage.PYRAMID_CLOUD.getIcon();
        p.add(new InlineTextPane()
                .text("Open View → Tool Windows → ").link("JRebel", cmd(GuideCommand.OPEN_PROJECTS_LIST_PAGE))
                .bold("\n\nIn the JRebel panel:"));

        // Placed between the heading and the remote bullets so the local-setup bullet comes first.
        localSetupBulletWrapper = new JPanel(new BorderLayout());
        localSetupBulletWrapper.setOpaque(false);
        p.add(localSetupBulletWrapper);

        p.add(new InlineTextPane()
                .bullet().text("For remote setup, select the checkbox in the ").icon(remoteColIcon).text(" column to enable a remote server for a module."));
        p.add(new InlineTextPane()
                .bullet().text("If the ").icon(remoteColIcon).text(" checkbox is disabled (default), use one of these options:"));
        p.add(indent(GuideUIConstants._15_PX, new InlineTextPane()
                .bullet().text("Add a remote server: Click ").icon(AllIcons.General.Settings).text(" in the panel → JRebel Remote Servers → Click ").icon(AllIcons.General.Add).text(" → Enter server details.\n")
                .bullet().text("Add a Broker: Open View → Tool Windows → Services → Click ").icon(AllIcons.General.Add).text(" → Choose JRebel Broker → Enter server URL and auth token.\n")
        ));
        p.add(new InlineTextPane()
                .text("Note: The ").icon(remoteColIcon).text(" column remains disabled until a remote server or Broker is configured.\n"));

        return p;
    }

    @Override
    protected SkipButton getMarkAsCompleteButton() {
        // Takes the place of the default completion button: a click runs the bulk enable, and the
        // button starts visible only when the module count allows it.
        enableJRebelButton = new SkipButton(this::enableJRebelForAllModules);
        enableJRebelButton.setButtonText("Enable JRebel");
        enableJRebelButton.setVisible(shouldShowEnableAllButton());
        return enableJRebelButton;
    }

    @Override
    protected SkipButton getSecondButton() {
        // Deemphasized secondary button that marks the step completed directly, without enabling
        // any module.
        SkipButton markAsDoneButton = new SkipButton(step::markCompleted);
        markAsDoneButton.setDeemphasized(true);
        return markAsDoneButton;
    }

    @Override
    protected void showAsExpanded() {
        super.showAsExpanded();
        // The module count is read again on every expansion, so the button and the bullet follow
        // module changes made since the last expansion.
        updateLocalSetupContent();
    }

    private boolean shouldShowEnableAllButton() {
        // A null project never shows the button.
        return project != null
                && RebelModuleManager.getInstance(project).getSupportedModules().size() <= MAX_MODULES_FOR_ENABLE_ALL_BUTTON;
    }

    private void updateLocalSetupContent() {
        boolean showButton = shouldShowEnableAllButton();

        if (enableJRebelButton != null) {
            enableJRebelButton.setVisible(showButton);
        }

        // The button visibility above is set on every call; the bullet is rebuilt only when the
        // decision differs from the last one.
        if (lastShowEnableAllButton != null && lastShowEnableAllButton == showButton) {
            return;
        }

        lastShowEnableAllButton = showButton;
        // The old pane is removed before the new one is added; the revalidate and repaint that
        // follow make the layout show the swap.
        localSetupBulletWrapper.removeAll();

        Icon localColIcon = RebelImage.PYRAMID_JR.getIcon();
        InlineTextPane pane = new InlineTextPane()
                .bullet().text("For local setup, select the checkbox in the ").icon(localColIcon).text(" column to enable JRebel for a module.");
        // The extra sentence that points at the button appears only when the button is shown.
        if (showButton) {
            pane.text(" You can also enable all modules in this project at once by clicking the ").bold("“Enable JRebel”").text(" button on this card.");
        }
        localSetupBulletWrapper.add(pane, BorderLayout.CENTER);
        localSetupBulletWrapper.revalidate();
        localSetupBulletWrapper.repaint();
    }

    private void enableJRebelForAllModules() {
        // The button is disabled on the UI thread so it cannot start a second run while the
        // background task works.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (enableJRebelButton != null) {
                enableJRebelButton.setEnabled(false);
            }
        });

        runInBackground("Enabling JRebel for all modules", () -> {
            // The module list is read inside the task. For each module, its rebel XML is
            // refreshed, a facet is created, the facet is conditionally enabled, and one console
            // line is logged.
            Collection<Module> modules = RebelModuleManager.getInstance(project).getSupportedModules();
            for (Module module : modules) {
                RebelXML.getInstance(module).refresh();
                JRebelFacetAction.createFacet(module);
                ToggleRebelFacetAction.conditionalEnableJRebelFacet(module, false, false);
                consoleLog.info("JRebel enabled for project {}. Redeploy project to apply configuration.", module.getName());
            }

            // The project-wide reactive streams check runs once, after every module has been
            // handled.
            ReactiveStreamsUtil.checkAndDisableForProject(project);

            // Publishing REBEL_MODULES_CHANGE on the project message bus lets subscribers pick up
            // the new module state.
            project.getMessageBus()
                    .syncPublisher(RebelModuleManager.REBEL_MODULES_CHANGE)
                    .run();

            // Completion and the notification run on the UI thread. The count is pluralised: 1
            // gives "1 module", while 0 or 2 give "0 modules" or "2 modules".
            ApplicationManager.getApplication().invokeLater(() -> {
                step.markCompleted();
                UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
                        .setMessage(new HtmlMessageProducer(
                                "JRebel",
                                "Enabled JRebel for " + modules.size() + " module" +
                                        (modules.size() == 1 ? "" : "s") + ". Redeploy project to apply configuration."))
                        .addProperty("contextProjectName", project.getName()).send();
            });
        });
    }

    private void runInBackground(String title, Runnable action) {
        // Runs the action as a queued backgroundable task with the given title. Any Exception is
        // logged, then the button is re-enabled and an error notification is sent on the UI
        // thread. On success the button is not re-enabled here.
        new Task.Backgroundable(project, title) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    action.run();
                } catch (Exception e) {
                    log.warn("State change failed", e);
                    ApplicationManager.getApplication().invokeLater(() -> {
                        if (enableJRebelButton != null) {
                            enableJRebelButton.setEnabled(true);
                        }
                        UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.ERROR)
                                .setMessage(new HtmlMessageProducer(
                                        "JRebel",
                                        "Failed to enable JRebel for modules. Check the IDE log for details."))
                                .addProperty("contextProjectName", project.getName()).send();
                    });
                }
            }
        }.queue();
    }
}
