/*
 * Adds a guide step that embeds a time-saved statistics form in its instructions and replaces the
 * default completion control with Save and Skip buttons. The base constructor builds the form
 * through createInstructionsComponent, and the buttons built later by the base class reuse that
 * form's factory. Save commits the form through the factory's OK action before marking the step
 * complete, while Skip only marks it complete. Each button also reports the user's choice to the
 * shared guide messenger.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.talnolio.javarebel.idea.plugin.util.IntellijTimeSavedDialogFactory;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step;
import com.talnolio.jrebel.ide.common.guide.model.GuideModelStep;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.ide.common.ui.timesaved.TimeSavedDialogFactory;

public class StatisticsStepPanel extends StepPanel {

    /**
     * Fetched once, when the class loads, from the guide model singleton and shared by every
     * instance.
     */
    private static final SetupGuideMessenger MESSENGER = GuideModel.getInstance().getMessenger();

    /**
     * Has no initializer, which matters: it is assigned from the base constructor through
     * createInstructionsComponent, and a field initializer would run after that call and overwrite
     * the factory.
     */
    private TimeSavedDialogFactory dialogFactory;

    public StatisticsStepPanel(GuideModelStep step) {
        super(step);
    }

    @Override
    protected JComponent createInstructionsComponent(Step stepEnum) {
        // Runs inside the base constructor, before this class's own constructor body; the factory
        // built here is the one the Save action later commits.
        dialogFactory = new IntellijTimeSavedDialogFactory();
        JPanel p = createInstructionsPanel();
        p.add(dialogFactory.createCenterPanel(0, 10));
        JLabel noteLabel = new JLabel("<html>You can change this from Help → JRebel → Configuration → Statistics<br/>Note: This is a baseline without JRebel, it doesn't change how JRebel works.</html>");
        noteLabel.setFont(GuideUIConstants.INSTRUCTIONS_FONT);
        p.add(noteLabel);
        return p;
    }

    @Override
    protected SkipButton getMarkAsCompleteButton() {
        SkipButton saveButton = new SkipButton(() -> {
            // Order is form first, then completion, then the saved event; it relies on
            // createInstructionsComponent having already run, which the base constructor
            // guarantees.
            dialogFactory.okAction().run();
            step.markCompleted();
            MESSENGER.statisticsSaved();

        });
        setButtonSizes(saveButton);
        saveButton.setButtonText("Save");
        return saveButton;
    }

    @Override
    protected SkipButton getSecondButton() {
        SkipButton skipButton = new SkipButton(() -> {
            step.markCompleted();
            MESSENGER.statisticsSkipped();
        });
        // Deemphasized so that Save stays the prominent choice in the row.
        skipButton.setDeemphasized(true);
        setButtonSizes(skipButton);
        skipButton.setButtonText("Skip");
        return skipButton;
    }

    /**
     * Pins preferred, maximum and minimum to the same 60 by 24 value, so layouts can neither
     * stretch nor shrink the button.
     */
    private void setButtonSizes(SkipButton notNowButton) {
        notNowButton.setPreferredSize(UiUtil.getDimensions(60, 24));
        notNowButton.setMaximumSize(UiUtil.getDimensions(60, 24));
        notNowButton.setMinimumSize(UiUtil.getDimensions(60, 24));
    }
}
