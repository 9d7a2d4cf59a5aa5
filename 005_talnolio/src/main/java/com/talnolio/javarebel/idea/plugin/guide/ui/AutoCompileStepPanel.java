/*
 * Shows the setup-guide card that offers to turn on automatic compilation. Pressing Enable
 * switches the feature on through AutoCompileFeature, marks the step completed, reports the choice
 * through the shared messenger and posts a one-time IDE notification tagged with the project name.
 * Pressing Not now only marks the step completed and reports the skip. When the card expands, a
 * step that is still AVAILABLE in a project where the feature is already on is marked done in the
 * model instead of being drawn. A DONE step shows one of two status panels in place of its
 * instruction text.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.openapi.project.Project;
import com.intellij.ui.RoundedLineBorder;
import com.intellij.ui.components.panels.VerticalLayout;
import com.talnolio.javarebel.idea.plugin.feature.autocompile.AutoCompileFeature;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;
import com.talnolio.jrebel.ide.common.guide.model.GuideModelStep;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class AutoCompileStepPanel extends StepPanel {

    /**
     * Both status panels are static, so every instance of this class shares the same two
     * components and the visibility each instance sets on them. They are built hidden at class
     * load and handed to the base class through getAdditionalContentPanels.
     */
    private static final JPanel DISABLED_MESSAGE_PANEL = getDisabledMessagePanel();
    private static final JPanel ENABLED_MESSAGE_PANEL = getEnabledMessagePanel();
    /**
     * The messenger is taken from the GuideModel singleton once, when the class is initialized.
     */
    private static final SetupGuideMessenger MESSENGER = GuideModel.getInstance().getMessenger();

    /**
     * This may be null. showAsExpanded treats a null project as one where the feature is not
     * enabled.
     */
    private final Project project;

    public AutoCompileStepPanel(GuideModelStep step, Project project) {
        super(step);
        this.project = project;
    }

    @Override
    protected SkipButton getMarkAsCompleteButton() {
        SkipButton button = new SkipButton(new Listener() {
            @Override
            public void onClick() {
                // The feature is switched on before the step is marked completed, so whatever
                // reacts to completion already sees it enabled.
                AutoCompileFeature.getInstance().setAutoCompileEnabledFromSetupGuide(true);
                step.markCompleted();
                MESSENGER.guideAutocompileEnable();
                // The notification is sent once, in the IDE area, at INFO level. Its
                // contextProjectName property carries the name of this card's project.
                UserNotifications.getInstance().startNotification(
                        Repeat.ONCE,
                        Area.IDE,
                        Level.INFO
                ).setMessage(new HtmlMessageProducer(
                        "JRebel",
                        "Automatic compilation enabled."
                )).addProperty(
                        "contextProjectName",
                        project.getName()
                ).send();
            }
        });
        // The preferred, maximum and minimum sizes are all set to the same value, so a layout can
        // neither stretch nor shrink the button.
        setButtonSizes(button);
        button.setButtonText("Enable");
        return button;
    }

    @Override
    protected SkipButton getSecondButton() {
        SkipButton notNowButton = new SkipButton(new Listener() {
            @Override
            public void onClick() {
                step.markCompleted();
                MESSENGER.guideAutocompileSkipped();
            }
        });
        setButtonSizes(notNowButton);
        notNowButton.setButtonText("Not now");
        // Only the Not now button is de-emphasized, which marks it as the secondary choice next to
        // Enable.
        notNowButton.setDeemphasized(true);
        return notNowButton;
    }

    /**
     * Both buttons pass through this method, so a change to the size here applies to Enable and
     * Not now alike.
     */
    private void setButtonSizes(SkipButton notNowButton) {
        notNowButton.setPreferredSize(UiUtil.getDimensions(60, 24));
        notNowButton.setMaximumSize(UiUtil.getDimensions(60, 24));
        notNowButton.setMinimumSize(UiUtil.getDimensions(60, 24));
    }

    @Override
    protected void showAsExpanded() {
        // Trace of the cases: AVAILABLE with the feature on goes to markDone and returns without
        // expanding. DONE with the feature on expands and shows the enabled panel. DONE with the
        // feature off expands and shows the disabled panel. Any other state expands normally, with
        // both status panels left as they were.
        boolean isDone = step.getState().equals(GuideModel.StepState.DONE);
        boolean isEnabled = project != null && AutoCompileFeature.isFeatureAlreadyEnabled(project);
        if (step.getState().equals(GuideModel.StepState.AVAILABLE) && isEnabled) {
            GuideModel.getInstance().markDone(step.getStep());
            return;
        }

        super.showAsExpanded();
        if (isDone) {
            ENABLED_MESSAGE_PANEL.setVisible(isEnabled);
            DISABLED_MESSAGE_PANEL.setVisible(!isEnabled);
            // The inherited instruction text is hidden so that only the status message shows for a
            // finished step.
            textContent.setVisible(false);
        }
    }

    @Override
    protected void showAsClosed() {
        super.showAsClosed();
        // Both shared panels are hidden whenever a card closes, so a status message never stays
        // visible on a collapsed card.
        ENABLED_MESSAGE_PANEL.setVisible(false);
        DISABLED_MESSAGE_PANEL.setVisible(false);
    }

    @Override
    protected List<JPanel> getAdditionalContentPanels() {
        // A new list is built on each call, with the enabled panel first and the disabled panel
        // second.
        List<JPanel> contentComponents = new ArrayList<>();
        contentComponents.add(ENABLED_MESSAGE_PANEL);
        contentComponents.add(DISABLED_MESSAGE_PANEL);
        return contentComponents;
    }

    /**
     * The outer panel is transparent and carries a rounded line border in the info border colour.
     * The inner panel centres the label, is padded with ERROR_PANEL_PADDING and is filled with the
     * info background colour.
     */
    private static JPanel getEnabledMessagePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new VerticalLayout(0));
        panel.setOpaque(false);
        panel.setBorder(new RoundedLineBorder(GuideUIConstants.INFO_AREA_BORDER_COLOR, 6, 1));
        JLabel label = new JLabel();
        label.setText("Automatic save and compilation enabled.");
        label.setForeground(GuideUIConstants.INFO_TEXT_COLOR);
        label.setFont(GuideUIConstants.INSTRUCTIONS_FONT);

        JPanel inside = new JPanel();
        inside.setLayout(new FlowLayout(FlowLayout.CENTER));
        inside.add(label);
        inside.setBorder(GuideUIConstants.ERROR_PANEL_PADDING);
        inside.setBackground(GuideUIConstants.INFO_AREA_BG_COLOR);

        panel.add(inside);
        panel.setVisible(false);
        return panel;
    }

    /**
     * Built the same way as the enabled panel. Only the text and the warning colours differ.
     */
    private static JPanel getDisabledMessagePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new VerticalLayout(0));
        panel.setOpaque(false);
        panel.setBorder(new RoundedLineBorder(GuideUIConstants.WARNING_AREA_BORDER_COLOR, 6, 1));
        JLabel label = new JLabel();
        label.setText("Automatic save and compile not enabled.");
        label.setForeground(GuideUIConstants.WARNING_TEXT_COLOR);
        label.setFont(GuideUIConstants.INSTRUCTIONS_FONT);

        JPanel inside = new JPanel();
        inside.setLayout(new FlowLayout(FlowLayout.CENTER));
        inside.add(label);
        inside.setBorder(GuideUIConstants.ERROR_PANEL_PADDING);
        inside.setBackground(GuideUIConstants.WARNING_AREA_BG_COLOR);

        panel.add(inside);
        panel.setVisible(false);
        return panel;
    }

}
