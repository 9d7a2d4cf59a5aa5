/*
 * Builds the setup guide's Swing panel as a vertical stack of a header, a column of step cards and
 * a success panel. The step cards are created once from the guide model's steps: five known steps
 * get a specialised card type and any other step gets a plain StepPanel. Each card is kept in a
 * list so that refreshPanels can update it later. refreshPanels reads the shared GuideModel
 * singleton and shows either the steps column or the success panel. The "don't show again" link at
 * the bottom of the steps column appears only once the activation step is done.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.openapi.project.Project;
import com.intellij.ui.components.panels.VerticalLayout;
import com.talnolio.javarebel.idea.plugin.guide.actions.OpenInstallGuideToolWindowAction;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;
import com.talnolio.jrebel.ide.common.guide.model.GuideModelStep;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class InstallGuideWindow extends JPanel {
    private static final Log log = Log.getInstance(InstallGuideWindow.class);

    private final HeaderPanel header;
    private final SuccessPanel successPanel;
    private final JPanel stepsPanel;
    /**
     * Holds the step cards in the order they were created so refreshPanels can refresh each one;
     * only createStepsPanel fills it.
     */
    private final List<StepPanel> panels = new ArrayList<>();
    /**
     * Assigned inside createStepsPanel, which the constructor calls before its first
     * refreshPanels, so it is set by the time refreshPanels reads it.
     */
    private JLabel dontShowLink;

    public InstallGuideWindow(Project project) {
        log.info("Create new instance of setup guide");
        setLayout(new VerticalLayout(0));
        header = new HeaderPanel();
        stepsPanel = createStepsPanel(project);
        successPanel = new SuccessPanel(project);
        setBackground(GuideUIConstants.BACKGROUND);
        add(header);
        add(stepsPanel);
        add(successPanel);

        // The first refresh uses the steps view, which sets the visibility of the steps column,
        // the success panel, the cards and the link.
        refreshPanels(false);
    }

    public void refreshPanels(boolean requestSuccessPanel) {
        // The header refreshes in both modes, while the cards and the link refresh only when the
        // steps view is shown.
        SwingUtils.safeSwingOperation(() -> {
            GuideModel model = GuideModel.getInstance();

            header.refresh(model);

            if (requestSuccessPanel) {
                stepsPanel.setVisible(false);
                successPanel.setVisible(true);
            } else {
                stepsPanel.setVisible(true);
                successPanel.setVisible(false);

                for (StepPanel panel : panels) {
                    panel.refresh(model);
                }
                // For example, if ACTIVATE is DONE the link is visible; any other state of
                // ACTIVATE hides it.
                dontShowLink.setVisible(model.getStepState(GuideModel.Step.ACTIVATE) == GuideModel.StepState.DONE);
            }
        });
    }

    private JPanel createStepsPanel(Project project) {
        final VerticalLayout layout = new VerticalLayout(0);

        final JPanel stepsPanel = new JPanel(layout);
        stepsPanel.setOpaque(false);

        // Card order follows the iteration order of the model's step map values.
        for (GuideModelStep step : GuideModel.getInstance().getGuideModelSteps().values()) {
            final StepPanel stepPanel;
            if (step.getStep().equals(GuideModel.Step.INTELLIJ_AUTOCOMPILE)) {
                stepPanel = new AutoCompileStepPanel(step, project);
            } else if (step.getStep().equals(GuideModel.Step.STATISTICS)) {
                stepPanel = new StatisticsStepPanel(step);
            } else if (step.getStep().equals(GuideModel.Step.PROJECT_CONFIGURATION)) {
                stepPanel = new ProjectConfigurationStepPanel(step, project);
            } else if (step.getStep().equals(GuideModel.Step.STARTUP_CONFIGURATION)) {
                stepPanel = new StartupConfigurationStepPanel(step);
            } else if (step.getStep().equals(GuideModel.Step.RELOAD)) {
                stepPanel = new ReloadStepPanel(step, project);
            } else {
                stepPanel = new StepPanel(step);
            }

            // Each card is initialised before it is stored and added to the layout.
            stepPanel.initialiseStep();

            panels.add(stepPanel);
            stepsPanel.add(stepPanel);
        }

        // Added after the loop so the link sits below every card.
        dontShowLink = createDontShowLink();
        stepsPanel.add(dontShowLink);

        return stepsPanel;
    }

    private JLabel createDontShowLink() {
        JHtmlLabel label = new JHtmlLabel(HtmlUtils.link("action://dontShowGuideAgain", "Don’t show the setup guide again"));
        // A click reports the disabling through the messenger, records overall state
        // DISABLED_FROM_UI, then closes the guide tool windows.
        label.addLinkListener((s, l) -> {
            GuideModel.getInstance().getMessenger().guideDisabledUi();
            GuideModel.getInstance().getMessenger().setGuideState(SetupGuideMessenger.OverallState.DISABLED_FROM_UI);
            OpenInstallGuideToolWindowAction.closeToolWindows();
        });
        label.setBorder(GuideUIConstants.DONT_SHOW_LINK_PADDING);
        label.setFont(GuideUIConstants.MORE_INFO_FONT);
        return label;
    }
}
