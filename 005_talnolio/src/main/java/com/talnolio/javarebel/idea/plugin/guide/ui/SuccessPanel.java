/*
 * Builds the screen shown once setup is complete: a tinted top block with the completion icon and
 * a "Setup Complete" badge, then a bottom block with a heading, a hint and a controls row. The
 * back button asks the guide model singleton to return to the instructions, and the support link
 * opens the support dialog for the project given at construction. Everything is laid out once in
 * the constructor and nothing is refreshed afterwards.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.openapi.project.Project;
import com.intellij.ui.RoundedLineBorder;
import com.intellij.ui.components.panels.VerticalLayout;
import com.talnolio.javarebel.idea.plugin.actions.SupportAction;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;

public class SuccessPanel extends JPanel {

    /**
     * Used only by the support link to open its dialog.
     */
    private final Project project;

    public SuccessPanel(Project project) {
        super(new VerticalLayout(GuideUIConstants._20_PX));
        this.project = project;
        init();
    }

    private void init() {
        setBackground(GuideUIConstants.BACKGROUND);
        add(createTopPanel());
        add(createBottomPanel());
    }

    private JPanel createTopPanel() {
        JPanel topPanel = new JPanel(new VerticalLayout(GuideUIConstants._10_PX));
        topPanel.setBackground(GuideUIConstants.SUCCESS_ICON_PANEL_BG);
        topPanel.setBorder(BorderFactory.createEmptyBorder(GuideUIConstants._30_PX, GuideUIConstants._10_PX, GuideUIConstants._20_PX, GuideUIConstants._10_PX));
        topPanel.add(centeredWrapper(new JLabel(RebelImage.GUIDE_SETUP_COMPLETE.getIcon())));
        topPanel.add(centeredWrapper(createBadgeLabel()));
        return topPanel;
    }

    private JLabel createBadgeLabel() {
        JLabel badge = new JLabel("Setup Complete");
        badge.setFont(GuideUIConstants.INSTRUCTIONS_FONT);
        badge.setForeground(GuideUIConstants.INFO_TEXT_COLOR);
        // Opaque so the badge paints its own background over the top panel's tint.
        badge.setOpaque(true);
        badge.setBackground(GuideUIConstants.INFO_AREA_BG_COLOR);
        // A rounded one-pixel outline outside, with the error panel's padding reused as the inner
        // spacing.
        badge.setBorder(BorderFactory.createCompoundBorder(
                new RoundedLineBorder(GuideUIConstants.INFO_AREA_BORDER_COLOR, 6, 1),
                GuideUIConstants.ERROR_PANEL_PADDING));
        return badge;
    }

    private JPanel createBottomPanel() {
        JPanel bottomPanel = new JPanel(new VerticalLayout(GuideUIConstants._20_PX));
        bottomPanel.setBackground(GuideUIConstants.BACKGROUND);
        bottomPanel.setBorder(GuideUIConstants.STEP_PANEL_CONTENT_PADDING);

        JLabel titleLabel = new JLabel("<html><b>You're all set with JRebel!</b></html>");
        titleLabel.setFont(GuideUIConstants.CONGRATULATIONS_FONT);
        bottomPanel.add(titleLabel);

        JLabel descLabel = new JLabel("<html><div>To reconfigure or get help, go to Help → JRebel in your IDE.</div></html>");
        descLabel.setFont(GuideUIConstants.INSTRUCTIONS_FONT);
        bottomPanel.add(descLabel);

        bottomPanel.add(createControlsPanel());
        return bottomPanel;
    }

    private JPanel createControlsPanel() {
        JPanel controlsPanel = new JPanel(new BorderLayout());
        controlsPanel.setOpaque(false);

        // The panel does not hide itself; the model's returnToInstructions decides what is shown
        // next.
        SkipButton backButton = new SkipButton(() -> GuideModel.getInstance().returnToInstructions());
        backButton.setButtonText("Back to Instructions");
        backButton.setDeemphasized(true);
        // Sets only the preferred size, 130 by 24, wider than the 60-pixel buttons used in the
        // steps.
        backButton.setPreferredSize(UiUtil.getDimensions(130, 24));
        controlsPanel.add(backButton, BorderLayout.WEST);

        JHyperLabel supportLink = new JHyperLabel("Get Support", s -> SupportAction.openDialog(project));
        supportLink.setFont(GuideUIConstants.MORE_INFO_FONT);
        controlsPanel.add(supportLink, BorderLayout.EAST);

        return controlsPanel;
    }

    /**
     * Centres one component with no gaps; transparent so the parent's background shows around it.
     */
    private static JPanel centeredWrapper(JComponent component) {
        JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        wrapper.setOpaque(false);
        wrapper.add(component);
        return wrapper;
    }
}
