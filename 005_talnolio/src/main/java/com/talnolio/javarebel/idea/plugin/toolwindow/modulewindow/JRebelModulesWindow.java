/*
 * Hosts the JRebel modules tool-window panel, which uses a CardLayout to switch between three
 * cards: an empty placeholder, the module table with its synchronize toolbar, and a "not
 * activated" card offering trial or commercial activation. The panel starts on the empty card and
 * registers itself with the licensing Watcher. Each status change is passed to the Swing event
 * thread with invokeLater, which picks the card and shows or hides the pending-activation banner.
 * On the not-activated card, the wrap width of the description labels follows the scroll pane's
 * width through a resize listener. That listener walks the shared resizableLabels list, which is
 * filled while the option panels are built.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.JBColor;
import com.intellij.ui.SideBorder;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.settings.ActivationDialogController;
import com.talnolio.javarebel.idea.plugin.toolwindow.actions.JRebelModulesTableSynchronizeAction;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.View;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;

public class JRebelModulesWindow extends JBPanel<JRebelModulesWindow> implements Watcher.Listener {

    /**
     * Bounds for the description wrap width, in unscaled pixels and passed through JBUI.scale
     * before use. The resize listener subtracts the margin from the pane width and clamps the
     * result. At scale 1, a 400 px pane gives 280, a 700 px pane gives 580 clamped to 500, and a
     * 200 px pane gives 80 raised to 150.
     */
    private static final int DESCRIPTION_MIN_WIDTH = 150;
    private static final int DESCRIPTION_MAX_WIDTH = 500;
    private static final int DESCRIPTION_WIDTH_MARGIN = 120;

    /**
     * Card keys used both when adding cards and in CardLayout.show, so the two uses must match
     * exactly.
     */
    private static final String MAIN_CARD = "main";
    private static final String EMPTY_CARD = "empty";
    private static final String NOT_ACTIVATED_CARD = "notActivated";

    /**
     * Theme colors looked up by key, with light and dark fallbacks used when the current theme
     * does not define the key.
     */
    private static final JBColor BOTTOM_PANEL_BG_COLOR = JBColor.namedColor("Tag.background", new JBColor(0xebecf0, 0x393b40));
    private static final JBColor TOP_PANEL_BG_COLOR = JBColor.namedColor("Popup.background", new JBColor(0xffffff, 0x2b2d30));

    private static final JBColor DESCRIPTION_TEXT_COLOR = JBColor.namedColor("Button.loadingForeground", new JBColor(0x818594, 0x868a91));
    private static final JBColor FOCUS_COLOR = JBColor.namedColor("Component.focusColor", new Color(0x3574f0));

    private static final String JREBEL_MODULES_WINDOW_TOOLBAR_PLACE = "JRebelModulesWindow.Toolbar.Place";

    /**
     * Assigned in createToolbarPanel, which the constructor calls once.
     */
    private DefaultActionGroup group;

    private final Project project;
    private final JRebelModulesTable table;
    /**
     * Filled by createActivationOptionPanel and read by the scroll pane's resize listener, which
     * rewraps every label it holds.
     */
    private final List<WrappingLabel> resizableLabels = new ArrayList<>();

    /**
     * Set while building the not-activated card; licenseStatusChanged null-checks it before
     * toggling its visibility.
     */
    private JComponent notificationPanel;

    /**
     * Label that renders HTML text at a fixed width, so long text wraps and its height grows to
     * fit the lines.
     */
    private static class WrappingLabel extends JLabel {
        private static final long serialVersionUID = 1L;

        private int wrapWidth;

        private WrappingLabel(String text, int wrapWidth) {
            // Wrapping the text in html tags makes Swing render it through an HTML View stored
            // under the "html" client property, which getPreferredSize reads.
            super("<html>" + text + "</html>"); // $NON-NLS-1$ //$NON-NLS-2$
            this.wrapWidth = wrapWidth;
        }

        /**
         * Revalidates only on a real change, so repeated resize events with the same width cause
         * no extra layout pass.
         */
        private void setWrapWidth(int wrapWidth) {
            if (this.wrapWidth != wrapWidth) {
                this.wrapWidth = wrapWidth;
                revalidate();
            }
        }

        /**
         * Sizes the HTML view to the wrap width minus the insets, then asks it for the vertical
         * span it needs. The preferred width is always wrapWidth, whatever the text length. For
         * example, wrapWidth 150 with zero insets lays out text 150 wide, and insets wider than
         * wrapWidth clamp the text width to 1.
         */
        @Override
        public Dimension getPreferredSize() {
            View view = (View) getClientProperty("html"); // $NON-NLS-1$
            // Without an HTML view (plain text), normal single-line label sizing applies.
            if (view == null) {
                return super.getPreferredSize();
            }
            Insets insets = getInsets();
            int textWidth = Math.max(1, wrapWidth - insets.left - insets.right);
            view.setSize(textWidth, 0);
            int textHeight = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
            return new Dimension(wrapWidth, textHeight + insets.top + insets.bottom);
        }

        /**
         * Minimum is kept equal to preferred so GridBagLayout cannot shrink the label below its
         * wrapped height and clip lines.
         */
        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }
    }

    /**
     * Non-opaque panel that paints its own rounded fill and, while focus is set, a rounded
     * outline.
     */
    private static class RoundedPanel extends JPanel {

        private static final long serialVersionUID = 1L;
        /**
         * Arc width and height of the corners.
         */
        private static final int R = 12;

        private boolean focus;

        private RoundedPanel(LayoutManager layout) {
            super(layout);
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g.setColor(getBackground());
            // Width and height are reduced by one so the fill and outline share bounds that fit
            // inside the component.
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, R, R);

            if (focus) {
                g.setColor(FOCUS_COLOR);
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, R, R);
            }
        }

        /**
         * Every setBackground call is a no-op, so the fill color can come only from
         * setForcedBackground.
         */
        @Override
        public void setBackground(Color bg) {
            // ignored
        }

        private void setForcedBackground(Color bg) {
            super.setBackground(bg);
        }

        /**
         * Turns the outline drawn in paintComponent on or off; it is driven by mouse enter and
         * exit.
         */
        private void setFocus(boolean focus) {
            this.focus = focus;
            repaint();
        }
    }

    /**
     * Builds all three cards first and registers with the Watcher last, after every field the
     * listener touches has been set.
     */
    public JRebelModulesWindow(Project project, ToolWindow toolWindow) {
        super(new CardLayout());
        this.project = project;

        JPanel mainPanel = new JPanel(new BorderLayout());
        add(mainPanel, MAIN_CARD);

        setName("JRebelModules");
        JRebelModulesTableModel model = new JRebelModulesTableModel(project);
        table = new JRebelModulesTable(model);
        table.setName("rebel.module.table");

        // The table receives the model's messages through the MessageShower interface.
        model.setMessageShower(table);

        mainPanel.add(createToolbarPanel(), BorderLayout.NORTH);
        JBScrollPane pane = new JBScrollPane(table);
        // Horizontal scrolling is disabled, so the table is laid out to the viewport width.
        pane.setHorizontalScrollBarPolicy(JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setVerticalScrollBarPolicy(JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        mainPanel.add(pane, BorderLayout.CENTER);
        bindEnterKeyToTable(table);

        JComponent notActivatedCard = createNotActivatedCard();

        add(notActivatedCard, NOT_ACTIVATED_CARD);
        add(new JPanel(), EMPTY_CARD);

        ((CardLayout) getLayout()).show(this, EMPTY_CARD);

        Watcher.getInstance().listenForRealLicenseStatus(this);
    }

    /**
     * A loading status leaves the current card untouched, so the empty card stays until the first
     * final result. A valid status shows the table; any other status shows the activation card.
     */
    public void showCardForLicenseStatus(LicensingStatus licensingStatus) {
        if (!licensingStatus.isLoading()) {
            if (licensingStatus.isValid()) {
                ((CardLayout) getLayout()).show(this, MAIN_CARD);
            } else {
                ((CardLayout) getLayout()).show(this, NOT_ACTIVATED_CARD);
            }
        }
    }

    /**
     * Lays out one GridBagLayout column: the optional banner, the logo label, then a rounded box
     * holding both activation options. nRow counts rows so later rows shift down when the banner
     * is present.
     */
    private JComponent createNotActivatedCard() {
        JPanel notActivatedPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        int nRow = 0;

        notificationPanel = createNotificationPanel();
        // As written, createNotificationPanel always returns a panel, so the banner takes row 0
        // but stays hidden until activation is pending.
        if (notificationPanel != null) {
            notActivatedPanel.add(notificationPanel, new GridBagConstraints(0, nRow++, 1, 1, 1, 0,
                                                                            GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                                                                            new Insets(0, 0, 0, 0), 0, 0));
        }

        JLabel notActivatedLabel = new JLabel("JRebel is not activated yet", RebelImage.JREBEL_LOGO_XL.getIcon(), SwingConstants.CENTER);
        notActivatedLabel.setFont(notActivatedLabel.getFont().deriveFont(Font.BOLD));
        notActivatedLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        notActivatedLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        c.gridy = nRow++;
        c.insets = new Insets(36, 8, 8, 8);
        notActivatedPanel.add(notActivatedLabel, c);

        RoundedPanel activationOptsPanel = new RoundedPanel(new GridBagLayout());
        GridBagConstraints c2 = new GridBagConstraints();
        // Uses setForcedBackground because RoundedPanel ignores setBackground.
        activationOptsPanel.setForcedBackground(BOTTOM_PANEL_BG_COLOR);
        c2.insets = new Insets(16, 8, 8, 8);
        c2.anchor = GridBagConstraints.LINE_START;
        activationOptsPanel.add(new JLabel("Choose an activation option"), c2);

        JPanel freeTrialPanel = createActivationOptionPanel(RebelImage.USER,
                                                            "Free trial",
                                                            "Start your 14-day free trial, no credit card required.",
                                                            () -> showActivationDialog(TabsController.Page.individualTrial));
        c2.gridy = 1;
        c2.insets = new Insets(8, 8, 8, 8);
        // Because c2 is reused, this fill also applies to the commercial option below, so both
        // option panels stretch to the same width.
        c2.fill = GridBagConstraints.HORIZONTAL;
        activationOptsPanel.add(freeTrialPanel, c2);

        JPanel commercialLicensePanel = createActivationOptionPanel(RebelImage.BUILDING,
                                                                    "Commercial license",
                                                                    "Sign in using the credentials provided by your administrator.",
                                                                    () -> ActivateAction.open(project,
                                                                                              JRebelModulesWindow.this,
                                                                                              TabsController.Page.teamEval));
        c2.gridy = 2;
        c2.insets = new Insets(8, 8, 16, 8);
        activationOptsPanel.add(commercialLicensePanel, c2);

        c.gridy = nRow++;
        c.insets = new Insets(8, 8, 8, 8);
        notActivatedPanel.add(activationOptsPanel, c);

        JBScrollPane notActivatedParent = new JBScrollPane(notActivatedPanel);
        // On each resize of the scroll pane, recomputes the clamped wrap width from the constants
        // and pushes it to every description label.
        notActivatedParent.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                int width = notActivatedParent.getSize().width - JBUI.scale(DESCRIPTION_WIDTH_MARGIN);
                width = Math.max(JBUI.scale(DESCRIPTION_MIN_WIDTH), Math.min(JBUI.scale(DESCRIPTION_MAX_WIDTH), width));
                for (WrappingLabel label : resizableLabels) {
                    label.setWrapWidth(width);
                }
            }
        });

        return notActivatedParent;
    }

    /**
     * Builds an info banner whose link opens the trial tab, wrapped in a container with a bottom
     * border. The container is returned hidden.
     */
    private JComponent createNotificationPanel() {
        EditorNotificationPanel notifPanel = new EditorNotificationPanel(EditorNotificationPanel.Status.Info);
        Runnable r = () -> showActivationDialog(TabsController.Page.individualTrial);
        notifPanel.setText("Check your email to activate the trial");
        notifPanel.createActionLabel("View more", r);
        JPanel container = new JPanel(new VerticalFlowLayout(0, 0));
        Color borderColor = JBUI.CurrentTheme.Banner.INFO_BORDER_COLOR;
        container.setBorder(new SideBorder(borderColor, SideBorder.BOTTOM));
        container.add(notifPanel);
        container.setVisible(false);
        return container;
    }

    /**
     * Opens the activation dialog on the given tab; both the trial option and the banner link use
     * it.
     */
    private void showActivationDialog(TabsController.Page page) {
        ActivationDialogController.showDialog(project, this, page);
    }

    /**
     * Places the icon in column 0 spanning two rows, with the title and description stacked in
     * column 1; weightx 1 gives that column the spare width. The whole panel reacts to clicks and
     * shows an outline on hover.
     */
    private JPanel createActivationOptionPanel(RebelImage image, String title, String description, Runnable onClick) {
        RoundedPanel activationOptionPanel = new RoundedPanel(new GridBagLayout());

        activationOptionPanel.setForcedBackground(TOP_PANEL_BG_COLOR);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(8, 8, 8, 8);
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.LINE_START;
        c.gridheight = 2;
        activationOptionPanel.add(new JLabel(image.getIcon()), c);

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        c.insets = new Insets(8, 8, 4, 8);
        c.fill = GridBagConstraints.NONE;
        c.gridheight = 1;
        c.gridx = 1;
        c.weightx = 1;
        activationOptionPanel.add(titleLabel, c);

        // The wrap width starts at the scaled minimum and changes on the first resize event.
        WrappingLabel descriptionLabel = new WrappingLabel(description, JBUI.scale(DESCRIPTION_MIN_WIDTH));
        resizableLabels.add(descriptionLabel);
        descriptionLabel.setForeground(DESCRIPTION_TEXT_COLOR);
        c.insets = new Insets(4, 8, 8, 8);
        c.gridy = 1;
        activationOptionPanel.add(descriptionLabel, c);

        activationOptionPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        activationOptionPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                onClick.run();
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                activationOptionPanel.setFocus(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                activationOptionPanel.setFocus(false);
            }
        });

        return activationOptionPanel;
    }

    /**
     * Creates a horizontal toolbar bound to group and anchors it west in a one-cell panel; the
     * toolbar shows the actions added to group.
     */
    private @NotNull JPanel createToolbarPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        group = new DefaultActionGroup();
        JComponent toolbar = ActionManager.getInstance()
                                          .createActionToolbar(JREBEL_MODULES_WINDOW_TOOLBAR_PLACE, group, true)
                                          .getComponent();
        // The target component is set only when the returned component is itself an ActionToolbar.
        if (toolbar instanceof ActionToolbar) {
            ((ActionToolbar) toolbar).setTargetComponent(panel);
        }

        AnActionButton synchronizeButton = createSynchronizeButton();
        group.add(synchronizeButton);

        panel.add(toolbar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE, new JBInsets(0, 0, 0, 0), 0, 0)
        );

        return panel;
    }

    /**
     * Builds the synchronize action with its text, description and icon.
     */
    private @NotNull AnActionButton createSynchronizeButton() {
        AnActionButton synchronizeButton = new JRebelModulesTableSynchronizeAction();
        Presentation buttonPresentation = synchronizeButton.getTemplatePresentation();
        buttonPresentation.setText("Synchronize module");
        buttonPresentation.setDescription("Synchronizes module with remote server");
        buttonPresentation.setIcon(RebelImage.CLOUD_SYNC_MODULE.getIcon());
        // Binds the action's context to the table, so table must already be assigned when this
        // runs; the constructor creates it before calling createToolbarPanel.
        synchronizeButton.setContextComponent(table);

        return synchronizeButton;
    }

    /**
     * Pressing Enter on the table opens the facet for the selected module; with no selection,
     * nothing happens.
     */
    private void bindEnterKeyToTable(@NotNull JRebelModulesTable table) {
        new AnAction() {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
                Optional<com.intellij.openapi.module.Module> selectedModule = table.getSelectedModule();
                selectedModule.ifPresent(JRebelFacetAction::createAndOpenFacet);
            }
        }.registerCustomShortcutSet(CommonShortcuts.ENTER, table);
    }

    /**
     * invokeLater runs the card switch and banner update on the Swing event thread, whatever
     * thread delivers the status.
     */
    @Override
    public void licenseStatusChanged(LicensingStatus newStatus) {
        ApplicationManager.getApplication().invokeLater(() -> {
            showCardForLicenseStatus(newStatus);
            if (notificationPanel != null) {
                // The banner is visible only when an activation status exists and is pending; a
                // null status hides it.
                notificationPanel.setVisible(newStatus.activationStatus != null && newStatus.activationStatus.isPending());
            }
        });
    }
}
