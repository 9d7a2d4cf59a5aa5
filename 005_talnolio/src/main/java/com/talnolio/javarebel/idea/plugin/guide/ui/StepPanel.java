/*
 * Renders one step of a setup guide as a collapsible panel: a clickable header with number, title
 * and status icon, and a content area with an optional error box, instructions, extra panels and
 * completion buttons. Construction only builds the instructions component; initialiseStep must be
 * called afterwards to assemble the border, header and content and to draw the first state. From
 * then on refresh(model) re-reads the step's state and the model's opened flag and toggles icons,
 * visibility and buttons, and hover changes feed back into it. Instruction links and button
 * commands go through handleCommand to dialogs, settings pages and tool windows.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.ui.RoundedLineBorder;
import com.intellij.ui.components.panels.VerticalLayout;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;
import com.talnolio.javarebel.idea.plugin.console.IntellijJRebelConsoleWindowFactory;
import com.talnolio.javarebel.idea.plugin.settings.ActivationDialogController;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupConfigurable;
import com.talnolio.javarebel.idea.plugin.toolwindow.JRebelModulesWindowFactory;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel.Step;
import com.talnolio.jrebel.ide.common.guide.model.GuideModelStep;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;

public class StepPanel extends JPanel {

    /**
     * Model of this step; subclasses' button actions call markCompleted on it.
     */
    protected final GuideModelStep step;

    private final JPanel stepHeaderPanel = new JPanel();
    private final JPanel contentPanel = new JPanel();
    private final JLabel iconLabel = new JLabel();
    private final JLabel stepHeaderTitle = new JLabel();
    private final JPanel errorPanel = new JPanel();

    /**
     * Buttons actually added to the controls row, kept so setButtonsVisible can hide them for done
     * or failed steps; stays empty when the step cannot be marked complete.
     */
    private final List<SkipButton> buttons = new ArrayList<>();
    /**
     * Set by the header's mouse listener; refresh turns it into the panel background colour.
     */
    private boolean hovered = false;
    /**
     * Built once in the constructor, so subclasses overriding createInstructionsComponent run
     * before their own fields are initialised.
     */
    protected final JComponent textContent;

    public StepPanel(GuideModelStep step) {
        this.step = step;
        // Calls an overridable method from the constructor; an override must not depend on
        // subclass field initializers, and any field it assigns must have no initializer or the
        // value is lost.
        textContent = createInstructionsComponent(step.getStep());
    }

    /**
     * Must run after construction and before the panel is shown; the order places the header above
     * the content, and the final refresh applies the current state so no part keeps its default
     * visibility.
     */
    void initialiseStep() {
        setLayout(new VerticalLayout(0));
        initBorder();
        initStepHeader();
        initContent();
        refresh(GuideModel.getInstance());
    }

    private void initBorder() {
        MatteBorder matteBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, GuideUIConstants.BORDER);
        setBorder(matteBorder);
    }

    private void initStepHeader() {
        stepHeaderPanel.setLayout(new BorderLayout());
        stepHeaderPanel.setPreferredSize(GuideUIConstants.PREFERRED_STEP_HEADER_SIZE);
        stepHeaderPanel.setMaximumSize(GuideUIConstants.PREFERRED_STEP_HEADER_SIZE);
        stepHeaderPanel.setMinimumSize(GuideUIConstants.PREFERRED_STEP_HEADER_SIZE);
        stepHeaderPanel.setOpaque(false);
        stepHeaderPanel.setBorder(GuideUIConstants.STEP_PANEL_HEADER_PADDING);

        // Header reads as number, dot, name; for example step 3 with UI name Startup gives "3.
        // Startup".
        String headerText = GuideModel.getInstance().getStepNumber(step.getStep()) + ". " + step.getUiName();
        stepHeaderTitle.setText(headerText);
        stepHeaderTitle.setFont(GuideUIConstants.STEP_HEADER_FONT);
        // Starts with the down arrow; the show methods swap in the up arrow whenever the step is
        // opened.
        stepHeaderTitle.setIcon(RebelImage.GUIDE_DOWN.getIcon());
        stepHeaderTitle.setIconTextGap(GuideUIConstants._10_PX);
        stepHeaderPanel.add(stepHeaderTitle, BorderLayout.WEST);
        // The lock is only the starting icon; the first refresh replaces it with the icon for the
        // current state.
        iconLabel.setIcon(RebelImage.GUIDE_LOCK.getIcon());
        stepHeaderPanel.add(iconLabel, BorderLayout.EAST);

        stepHeaderPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        stepHeaderPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                hovered = true;
                StepPanel.this.refresh(GuideModel.getInstance());
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hovered = false;
                StepPanel.this.refresh(GuideModel.getInstance());
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the primary button toggles the step. Activation in its AVAILABLE state
                // ignores clicks, matching refresh, which removes the hand cursor and hides the
                // status icon in that state.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    if (!(step.getStep() == Step.ACTIVATE && step.getState() == GuideModel.StepState.AVAILABLE)) {
                        step.clickedOn();
                    }
                }
            }
        });

        add(stepHeaderPanel);
    }

    private void initContent() {
        contentPanel.setLayout(new VerticalLayout(GuideUIConstants._10_PX));
        contentPanel.setOpaque(false);
        contentPanel.setBorder(GuideUIConstants.STEP_PANEL_CONTENT_PADDING);

        // Added first so the error box sits above the instructions; it is built only when the step
        // has error text, otherwise nothing is added.
        initErrorPane();

        contentPanel.add(textContent);

        for (JPanel panel: getAdditionalContentPanels()) {
            contentPanel.add(panel);
        }

        // Steps that cannot be marked complete get no controls row at all, so buttons stays empty
        // and no help link is shown.
        if (step.isCanMarkAsComplete()) {
            JPanel controlsPanel = new JPanel(new BorderLayout());
            controlsPanel.setOpaque(false);

            JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            buttonsPanel.setOpaque(false);
            SkipButton markAsCompleteButton = getMarkAsCompleteButton();
            buttonsPanel.add(markAsCompleteButton);
            buttons.add(markAsCompleteButton);
            SkipButton secondButton = getSecondButton();
            // Without a second button the lone completion button is deemphasized, as with the base
            // class's default completion button.
            if (secondButton != null) {
                buttonsPanel.add(secondButton);
                buttons.add(secondButton);
            } else {
                markAsCompleteButton.setDeemphasized(true);
            }
            controlsPanel.add(buttonsPanel, BorderLayout.WEST);

            // Only some steps have a help page; for the rest this is null and the right side of
            // the row stays empty.
            String moreInfoLink = getMoreInfoLinkForStep(step.getStep());
            if (moreInfoLink != null) {
                JHyperLabel didntWork = new JHyperLabel("Need help?", moreInfoLink);
                didntWork.setFont(GuideUIConstants.MORE_INFO_FONT);
                didntWork.setBorder(new EmptyBorder(0, 10, 0, 0));

                controlsPanel.add(didntWork, BorderLayout.EAST);
            }

            contentPanel.add(controlsPanel);
        }

        add(contentPanel);
    }

    /**
     * Default completion control just marks the step done; subclasses override it to add side
     * effects such as saving.
     */
    protected SkipButton getMarkAsCompleteButton() {
        return new SkipButton(step::markCompleted);
    }

    /**
     * A non-null result is placed to the right of the completion button and keeps both at full
     * emphasis.
     */
    protected SkipButton getSecondButton() {
        // no second button by default
        return null;
    }

    /**
     * Extra panels are placed between the instructions and the controls row, in list order.
     */
    protected List<JPanel> getAdditionalContentPanels() {
        return Collections.emptyList();
    }

    private void initErrorPane() {
        // With no error text the error panel is never added to the content, so later setVisible
        // calls on it show nothing.
        if (step.getErrorText() != null) {
            errorPanel.setLayout(new VerticalLayout(0));
            errorPanel.setOpaque(false);
            errorPanel.setBorder(new RoundedLineBorder(GuideUIConstants.ERROR_AREA_BORDER_COLOR, 6, 1));

            JLabel errorLabel = new JLabel();
            errorLabel.setText(step.getErrorText());
            errorLabel.setForeground(GuideUIConstants.ERROR_TEXT_COLOR);
            errorLabel.setFont(GuideUIConstants.INSTRUCTIONS_FONT);

            JPanel inside = new JPanel();
            inside.setLayout(new FlowLayout(FlowLayout.LEFT));
            inside.add(errorLabel);
            inside.setBorder(GuideUIConstants.ERROR_PANEL_PADDING);
            inside.setBackground(GuideUIConstants.ERROR_AREA_BG_COLOR);

            errorPanel.add(inside);
            // Hidden until refresh sees the ERROR state.
            errorPanel.setVisible(false);
            contentPanel.add(errorPanel);
        }
    }

    /**
     * Links that do not map to a guide command, where fromLink gives null, are ignored.
     */
    protected void handleLink(String link) {
        GuideCommand command = GuideCommand.fromLink(link);
        if (command != null) {
            handleCommand(command);
        }
    }

    /**
     * Matches the link-listener signature used by createInstructionsComponent; the label itself is
     * not needed.
     */
    private void handleLink(JHtmlLabel label, String link) {
        handleLink(link);
    }

    /**
     * Each command opens one dialog, settings page or tool window; commands not listed fall
     * through and do nothing. The startup commands open the startup settings at index 0 to 3, in
     * the order IDE, CLI, remote, broker.
     */
    protected void handleCommand(GuideCommand command) {
        switch (command) {
            case OPEN_LICENSE_ACTIVATION:
                ActivateAction.open(null, this, TabsController.Page.teamEval);
                return;
            case OPEN_FREE_TRIAL:
                ActivationDialogController.showDialog(null, this, TabsController.Page.individualTrial);
                return;
            case OPEN_STARTUP_SETTINGS_PAGE:
                StartupConfigurable.open();
                return;
            case OPEN_STARTUP_IDE:
                StartupConfigurable.open(0);
                return;
            case OPEN_STARTUP_CLI:
                StartupConfigurable.open(1);
                return;
            case OPEN_STARTUP_REMOTE:
                StartupConfigurable.open(2);
                return;
            case OPEN_STARTUP_BROKER:
                StartupConfigurable.open(3);
                return;
            case OPEN_PROJECTS_LIST_PAGE:
                JRebelModulesWindowFactory.openJRebelModulesWindow(null);
                return;
            case OPEN_JREBEL_CONSOLE:
                IntellijJRebelConsoleWindowFactory.prepareAndOpenJRebelConsole(null, true);
                return;
        }
    }

    public void refresh(GuideModel model) {
        // Hover colour is set first, but showAsExpanded resets it to the plain background, so only
        // collapsed or locked steps show the hover highlight.
        setBackground(hovered ? GuideUIConstants.HOVERED_PANEL : GuideUIConstants.BACKGROUND);
        // Cleared on every refresh so the locked-step hint does not linger after the step unlocks.
        stepHeaderPanel.setToolTipText(null);
        switch (step.getState()) {
            case LOCKED:
                showLocked();
                break;
            case AVAILABLE:
                // An available step is expanded only while the model records it as opened;
                // otherwise only the header shows.
                if (model.isOpened(step.getStep())) {
                    showOpened();
                } else {
                    showClosed();
                }
                break;
            case DONE:
                showDone(model);
                break;
            case ERROR:
                showError(model);
                break;
        }

        // Activation hides its status icon and hand cursor until it has been attempted, meaning
        // any state but AVAILABLE. Every other step stays hidden until activation is DONE.
        if (step.getStep() == Step.ACTIVATE) {
            boolean activationAttempted = step.getState() != GuideModel.StepState.AVAILABLE;
            iconLabel.setVisible(activationAttempted);
            stepHeaderPanel.setCursor(activationAttempted ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
        } else {
            setVisible(model.getStepState(Step.ACTIVATE) == GuideModel.StepState.DONE);
        }

        // Child visibility may have changed, so the layout must be recomputed.
        revalidate();
    }

    /**
     * Leaves the buttons and error panel as they were; they cannot be seen because the whole
     * content area is hidden.
     */
    private void showLocked() {
        stepHeaderPanel.setToolTipText("Complete previous steps to proceed (mark as complete if they are done)");
        iconLabel.setIcon(RebelImage.GUIDE_LOCK.getIcon());
        stepHeaderTitle.setVisible(true);
        contentPanel.setVisible(false);
    }

    /**
     * Buttons keep their last visibility here; they are hidden along with the content area anyway.
     */
    private void showClosed() {
        iconLabel.setIcon(RebelImage.GUIDE_UNCHECK.getIcon());
        iconLabel.setToolTipText(null);
        stepHeaderTitle.setVisible(true);
        stepHeaderTitle.setIcon(RebelImage.GUIDE_DOWN.getIcon());
        errorPanel.setVisible(false);
        showAsClosed();
    }

    private void showOpened() {
        iconLabel.setIcon(RebelImage.GUIDE_UNCHECK.getIcon());
        iconLabel.setToolTipText(null);
        stepHeaderTitle.setVisible(true);
        stepHeaderTitle.setIcon(RebelImage.GUIDE_UP.getIcon());
        setButtonsVisible(true);
        errorPanel.setVisible(false);
        showAsExpanded();
    }

    /**
     * A done step can still be expanded to reread its instructions, but its buttons are hidden so
     * it cannot be completed again.
     */
    private void showDone(GuideModel model) {
        iconLabel.setIcon(RebelImage.GUIDE_CHECK.getIcon());
        iconLabel.setToolTipText(null);
        stepHeaderTitle.setVisible(true);
        setButtonsVisible(false);
        errorPanel.setVisible(false);
        if (model.isOpened(step.getStep())) {
            stepHeaderTitle.setIcon(RebelImage.GUIDE_UP.getIcon());
            showAsExpanded();
        } else {
            stepHeaderTitle.setIcon(RebelImage.GUIDE_DOWN.getIcon());
            showAsClosed();
        }
    }

    private void showError(GuideModel model) {
        iconLabel.setIcon(RebelImage.GUIDE_ERROR.getIcon());
        iconLabel.setToolTipText(null);
        stepHeaderTitle.setVisible(true);
        setButtonsVisible(false);
        // The error panel lives inside the content area, so it is seen only when the step is also
        // opened.
        errorPanel.setVisible(true);
        if (model.isOpened(step.getStep())) {
            stepHeaderTitle.setIcon(RebelImage.GUIDE_UP.getIcon());
            showAsExpanded();
        } else {
            stepHeaderTitle.setIcon(RebelImage.GUIDE_DOWN.getIcon());
            showAsClosed();
        }
    }

    private void setButtonsVisible(boolean visible) {
        for (SkipButton button: buttons) {
            button.setVisible(visible);
        }
    }

    protected void showAsExpanded() {
        setBackground(GuideUIConstants.BACKGROUND);
        // Null lets the layout compute the preferred size from the now-visible content.
        setPreferredSize(null);
        contentPanel.setVisible(true);
    }

    protected void showAsClosed() {
        contentPanel.setVisible(false);
    }

    protected static JPanel createInstructionsPanel() {
        JPanel p = new JPanel(new VerticalLayout(GuideUIConstants._10_PX));
        p.setOpaque(false);
        return p;
    }

    /**
     * Wraps c in a transparent panel whose empty left border shifts it right; indent(20, label)
     * moves the label 20 pixels in.
     */
    protected static JComponent indent(int leftPx, JComponent c) {
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(BorderFactory.createEmptyBorder(0, leftPx, 0, 0));
        wrap.add(c, BorderLayout.CENTER);
        return wrap;
    }

    /**
     * Adapter that lets subclasses wire Swing buttons straight to handleCommand.
     */
    protected ActionListener cmd(GuideCommand command) {
        return e -> handleCommand(command);
    }

    protected JComponent createInstructionsComponent(Step stepEnum) {
        JHtmlLabel html = new JHtmlLabel(getInstructionsForStep(stepEnum));
        html.setVerticalTextPosition(SwingConstants.TOP);
        html.setHorizontalTextPosition(SwingConstants.RIGHT);
        html.setIconTextGap(GuideUIConstants._20_PX);
        html.setFont(GuideUIConstants.INSTRUCTIONS_FONT);
        html.addLinkListener(this::handleLink);
        return html;
    }

    /**
     * Picks the Mac or default text by host OS; every step other than activation and autocompile
     * gets null here.
     */
    private static String getInstructionsForStep(Step step) {
        switch (step) {
            case ACTIVATE:         return SystemInfo.isMac ? GuideUIConstants.ACTIVATION_INSTRUCTIONS_MAC : GuideUIConstants.ACTIVATION_INSTRUCTIONS;
            case INTELLIJ_AUTOCOMPILE: return SystemInfo.isMac ? GuideUIConstants.AUTOCOMPILE_INSTRUCTIONS_MAC : GuideUIConstants.AUTOCOMPILE_INSTRUCTIONS;
            default:               return null;
        }
    }

    /**
     * Null means initContent draws no help link for that step.
     */
    private static String getMoreInfoLinkForStep(Step step) {
        switch (step) {
            case INTELLIJ_AUTOCOMPILE:
                return "https://manuals.jrebel.com/jrebel/ide/intellij-automatic-compilation.html";
            case PROJECT_CONFIGURATION:
                return "https://www.jrebel.com/products/jrebel/quickstart/intellij?run=ide#project-configuration";
            case STARTUP_CONFIGURATION:
                return "https://www.jrebel.com/products/jrebel/quickstart/intellij?run=ide#server-configuration";
            default:
                return null;
        }
    }
    public interface Listener {
        void onClick();
    }
}
