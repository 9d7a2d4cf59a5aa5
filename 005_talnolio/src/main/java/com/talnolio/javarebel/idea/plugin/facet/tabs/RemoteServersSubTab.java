/*
 * Builds and runs the module settings sub-tab that picks how a module syncs to remote servers:
 * Off, all active servers, or an explicit per-module list. The constructor lays out Swing widgets,
 * reads the stored selection from the shared remoting configuration into three mutually exclusive
 * radio buttons, and builds a card panel with one card per choice. Radio clicks and rebelEnabled
 * changes flow through refreshVisuals and refreshVisualsLocal, which enable widgets and switch the
 * visible card. The settings framework then calls isModified, validate, apply and reset, which
 * compare with, check, write and reload the stored configuration and the delete-unindexed-files
 * flag.
 */
package com.talnolio.javarebel.idea.plugin.facet.tabs;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.ui.JBColor;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.facet.table.ExplicitServersTableView;
import com.talnolio.javarebel.idea.plugin.facet.table.InstanceServersTable;
import com.talnolio.javarebel.idea.plugin.facet.table.InstanceServersTableModel;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations.ServerSelection;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class RemoteServersSubTab extends AbstractSubTab {

    private static final Log log = Log.getInstance(RemoteServersSubTab.class);
    /**
     * One-shot request, shared by all instances, to preselect the explicit option the next time
     * reset runs for this module; reset clears it only when it holds this tab's module.
     */
    private static final AtomicReference<Module> selectExplicitOptionForModule = new AtomicReference<>();

    private JPanel rootPane;
    private JLabel link;
    private JRadioButton offRadioButton;
    private JRadioButton useInstanceServersRadioButton;
    private JRadioButton useExplicitServersRadioButton;
    private JCheckBox deleteFilesCheckBox;
    private JPanel tablePanel;
    private JLabel howToImage;
    private JLabel redeployLabel;
    private JPanel remoteServersSection;
    private ExplicitServersTableView explicitServersTableView;
    /**
     * Fixed at construction from the workspace server list and the stored selection;
     * refreshVisuals uses it to decide which radio buttons may be enabled.
     */
    private final FacetRemoteServersInitState facetRemoteServersInitState;

    /**
     * Card names shared by createServersTableSection, which registers the cards, and
     * getCardKeyForCurrentSelection, which picks one to show.
     */
    private static final String KEY_OFF = "panelOff";
    private static final String KEY_INSTANCE = "panelInstance";
    private static final String KEY_EXPLICIT = "panelExplicit";

    /**
     * Every widget inside the cards that must follow rebelEnabled; the panel builders fill it
     * during init, and refreshVisuals enables or disables all of it together.
     */
    private final List<JComponent> subpanelComponents;
    /**
     * Null when no hint is needed, in which case the info icon is hidden for the tab's lifetime.
     */
    private final String howToTooltip;

    RemoteServersSubTab(final ModuleDataDto moduleDataDto, final boolean rebelEnabled) {

        super(moduleDataDto);
        // setupUi must run first because it creates every widget the later steps touch.
        setupUi();
        // Created before init, because the panel builders called from init append to this list.
        subpanelComponents = new ArrayList<>();
        facetRemoteServersInitState = getFacetRemoteServersInitialState();
        // The listeners react only to user clicks, since the programmatic setSelected calls in
        // init do not fire action events.
        addGuiUpdateListenersToButtons();

        howToTooltip = calculateHowToTooltip();
        if (howToTooltip == null) {
            howToImage.setVisible(false);
        }

        init();
        // Must follow init, because refreshVisualsLocal reads remoteServersSection, which init
        // creates.
        refreshVisuals(rebelEnabled);

        // Replaces the generic button text from setupUi with one that names the currently active
        // servers.
        useInstanceServersRadioButton.setText(getProjectRadioTitle());
        howToImage.setIcon(RebelImage.INFO_18X18.getIcon());
    }

    @Nullable
    private String calculateHowToTooltip() {
        if (!hasWorkspaceServers()) {
            return "Add servers at Help > JRebel > Configuration > Remote Servers.";
        }

        if (getSyncEnabledInstanceServers().isEmpty()) {
            return "Select active servers at Help > JRebel > Configuration > Remote Servers.";
        }

        return null;
    }

    /**
     * Classifies the starting state once. With no workspace servers, a stored OFF or INSTANCE maps
     * to its own NO_SERVERS value; any other stored selection is logged and treated as
     * HAS_SERVERS, as is every case where servers exist.
     */
    private FacetRemoteServersInitState getFacetRemoteServersInitialState() {
        if (!hasWorkspaceServers()) {
            ServerSelection serverSelection = IdeRemoting.getInstance().getConfigurations().getServerSelection(ideModule);

            switch (serverSelection) {
                case OFF:
                    return FacetRemoteServersInitState.NO_SERVERS_OFF;

                case INSTANCE:
                    return FacetRemoteServersInitState.NO_SERVERS_INSTANCE;

                default:
                    log.error("Unexpected initial server selection " + serverSelection);
                    break;
            }
        }

        return FacetRemoteServersInitState.HAS_SERVERS;
    }

    /**
     * Builds the instance radio label from the sync-enabled servers. With none it reads "(no
     * servers configured)"; with one or two their names or URLs are joined by ", " and passed
     * through ellipsify; with three or more only the count is shown, for example "(3 selected)".
     */
    private String getProjectRadioTitle() {
        List<RemoteServerConfiguration> servers = getSyncEnabledInstanceServers();
        String displayFormat = "Use active remote servers (%s)";

        if (servers.isEmpty()) {
            return String.format(displayFormat, "no servers configured");
        }

        if (servers.size() <= 2) {
            StringBuilder sb = new StringBuilder();

            for (RemoteServerConfiguration server : servers) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(server.getNameOrUrl());
            }

            return String.format(displayFormat, IdeStringUtils.ellipsify(sb.toString()));
        }
        else {
            return String.format(displayFormat, servers.size() + " selected");
        }
    }

    private void addGuiUpdateListenersToButtons() {
        // Only the local refresh is needed here, since a click changes the selection but not
        // rebelEnabled.
        ActionListener listener = e -> refreshVisualsLocal();
        UiUtil.addActionListener(listener, offRadioButton, useInstanceServersRadioButton, useExplicitServersRadioButton);
    }

    /**
     * Selects the radio for the stored state and builds the card section. A module without remote
     * support enabled always starts on Off, whatever selection is stored; an unknown stored
     * selection is logged and leaves no button selected.
     */
    private void init() {
        if (!isRemoteServerSupportEnabledForModule()) {
            offRadioButton.setSelected(true);
        }
        else {
            ServerSelection serverSelection = IdeRemoting.getInstance().getConfigurations().getServerSelection(ideModule);

            switch (serverSelection) {
                case OFF:
                    offRadioButton.setSelected(true);
                    break;

                case INSTANCE:
                    useInstanceServersRadioButton.setSelected(true);
                    break;

                case EXPLICIT_INSTANCE:
                    useExplicitServersRadioButton.setSelected(true);
                    break;

                default:
                    log.error("Unexpected server selection " + serverSelection);
                    break;
            }
        }

        deleteFilesCheckBox.setSelected(RemoteIdeStorageHelper.isDeleteUnindexedFiles(ideModule));

        // Builds all three cards now, so each can be swapped in later without rebuilding; the
        // builders also fill subpanelComponents and explicitServersTableView.
        remoteServersSection = createServersTableSection();
        GridConstraints gridConstraints = new GridConstraints();
        gridConstraints.setAnchor(GridConstraints.ANCHOR_WEST);
        tablePanel.add(remoteServersSection, gridConstraints);
        redeployLabel.setText("This will enable remote server support. Redeploy project to apply configuration.");
        redeployLabel.setForeground(JBColor.BLUE);
        // Starts hidden; refreshVisualsLocal decides when to show it.
        redeployLabel.setVisible(false);
    }

    private JPanel createServersTableSection() {
        // CardLayout keeps all three cards in the same slot and shows one at a time, selected by
        // the KEY_ constants.
        JPanel wrapper = new JPanel(new CardLayout());
        wrapper.add(createOffServersPanel(), KEY_OFF);
        wrapper.add(createInstanceServersPanel(), KEY_INSTANCE);
        wrapper.add(createExplicitServersPanel(), KEY_EXPLICIT);
        return wrapper;
    }

    /**
     * Queries the shared configuration on every call, so the answer reflects the workspace server
     * list at that moment.
     */
    private static boolean hasWorkspaceServers() {
        return !IdeRemoting.getInstance().getConfigurations().getInstanceServers().isEmpty();
    }

    @NotNull
    private List<RemoteServerConfiguration> getSyncEnabledInstanceServers() {
        return IdeRemoting.getInstance().getConfigurations().getSyncEnabledInstanceServers();
    }

    @NotNull
    private JPanel createOffServersPanel() {
        JPanel panel;

        if (hasWorkspaceServers()) {
            panel = new JPanel();
        } else {
            panel = createPaddedBoxLayoutPanel();
            JLabel label = createLabelWithStyle("<html>Add remote servers from Settings > JRebel > Remote Servers.</html>", Font.ITALIC);
            subpanelComponents.add(label); // so it gets disabled when feature activation is off
            panel.add(label);
        }

        return panel;
    }

    /**
     * Shows the sync-enabled servers in a read-only table, or an italic hint when the list is
     * empty. The list is read once here, so the table does not follow later configuration changes
     * while the tab is open.
     */
    private JPanel createInstanceServersPanel() {
        JPanel panel = createPaddedBoxLayoutPanel();
        JLabel label = createLabelWithStyle("This project will be synchronized to all active remote servers", Font.BOLD);
        subpanelComponents.add(label); // so it gets disabled when feature activation is off
        panel.add(label);
        panel.add(Box.createRigidArea(new Dimension(0, 10)));

        List<RemoteServerConfiguration> servers = getSyncEnabledInstanceServers();

        if (servers.isEmpty()) {
            JLabel label2 = createLabelWithStyle("<html>You have no active JRebel remote servers. Configure and activate servers via Settings > JRebel > Remote Servers.</html>", Font.ITALIC);
            subpanelComponents.add(label2);
            panel.add(label2);
        }
        else {
            InstanceServersTableModel instanceServersTableModel = new InstanceServersTableModel(servers);
            JBTable instanceServersTable = new InstanceServersTable(instanceServersTableModel);
            // Column reordering is turned off so the table keeps its columns in the model's order.
            instanceServersTable.getTableHeader().setReorderingAllowed(false);
            subpanelComponents.add(instanceServersTable);
            JScrollPane instanceScrollPane = ScrollPaneFactory.createScrollPane(instanceServersTable);
            panel.add(instanceScrollPane);
        }

        return panel;
    }

    /**
     * Assigns explicitServersTableView, which validate and apply later read the chosen servers
     * from; those calls rely on init having run.
     */
    private JPanel createExplicitServersPanel() {
        JPanel panel = createPaddedBoxLayoutPanel();
        JLabel label = createLabelWithStyle("Select specific remote servers for this project", Font.BOLD);
        subpanelComponents.add(label); // so it gets disabled when feature activation is off
        panel.add(label);
        panel.add(Box.createRigidArea(new Dimension(0, 10)));
        explicitServersTableView = new ExplicitServersTableView(ideModule);
        // Only the table view's disableable part follows rebelEnabled, while its full UI component
        // is what gets laid out.
        subpanelComponents.add(explicitServersTableView.getDisableableComponent());
        panel.add(explicitServersTableView.getComponentForUI());
        return panel;
    }

    /**
     * Vertical stack with a 10-pixel inner margin on every side, used by the cards that show text
     * or a table.
     */
    private JPanel createPaddedBoxLayoutPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        BoxLayout layout = new BoxLayout(panel, BoxLayout.PAGE_AXIS);
        panel.setLayout(layout);
        return panel;
    }

    private JLabel createLabelWithStyle(String text, int fontStyle) {
        JLabel label = new JLabel(text);
        // deriveFont(int) keeps the family and size and changes only the style, such as bold or
        // italic.
        label.setFont(label.getFont().deriveFont(fontStyle));
        return label;
    }

    /**
     * Asks the module wrapper on each call, so apply can see whether remoting was on before
     * changing it.
     */
    private boolean isRemoteServerSupportEnabledForModule() {
        return new IntellijIdeModule(module).isRemoteServerSupportEnabled();
    }

    @Override
    void refreshVisuals(final boolean rebelEnabled) {
        offRadioButton.setEnabled(rebelEnabled);
        useInstanceServersRadioButton.setEnabled(rebelEnabled && !FacetRemoteServersInitState.NO_SERVERS_OFF.equals(facetRemoteServersInitState));
        useExplicitServersRadioButton.setEnabled(rebelEnabled && FacetRemoteServersInitState.HAS_SERVERS.equals(facetRemoteServersInitState));
        UiUtil.setJComponentEnabled(rebelEnabled, subpanelComponents.toArray(new JComponent[subpanelComponents.size()]));
        // The hint tooltip is dropped while disabled, so a greyed icon offers no advice.
        howToImage.setToolTipText(rebelEnabled ? howToTooltip : null);

        if (!rebelEnabled) {
            // make sure not stuck with a disabled selection
            offRadioButton.setSelected(true);
        }

        // Runs last so the card and dependent widgets match the selection that may have just been
        // forced to Off.
        refreshVisualsLocal();
    }

    /**
     * Syncs everything that depends on the selected radio: the delete-files checkbox, the redeploy
     * notice and the visible card.
     */
    private void refreshVisualsLocal() {
        boolean remotingEnabled = !offRadioButton.isSelected();
        deleteFilesCheckBox.setEnabled(remotingEnabled);

        // The notice appears when a server option is chosen but the module does not yet have
        // remote support enabled, because applying will turn it on and a redeploy is needed.
        boolean shouldShowRedeployLabel = !offRadioButton.isSelected() && !isRemoteServerSupportEnabledForModule();
        redeployLabel.setVisible(shouldShowRedeployLabel);

        CardLayout layout = (CardLayout) remoteServersSection.getLayout();
        layout.show(remoteServersSection, getCardKeyForCurrentSelection());
    }

    @NotNull
    private String getCardKeyForCurrentSelection() {
        if (useInstanceServersRadioButton.isSelected()) {
            return KEY_INSTANCE;
        }
        else if (useExplicitServersRadioButton.isSelected()) {
            return KEY_EXPLICIT;
        }
        else {
            return KEY_OFF;
        }
    }

    @Override
    boolean isModified() {
        ServerSelection selection = IdeRemoting.getInstance().getConfigurations().getServerSelection(ideModule);

        return (offRadioButton.isSelected() && isRemoteServerSupportEnabledForModule()) ||
                useExplicitServersRadioButton.isSelected() ||
                (useInstanceServersRadioButton.isSelected() &&
                        !selection.equals(ServerSelection.INSTANCE)) ||
                deleteFilesCheckBox.isSelected() != RemoteIdeStorageHelper.isDeleteUnindexedFiles(ideModule);
    }

    @Override
    void validate() throws ConfigurationException {
        if (useExplicitServersRadioButton.isSelected()) {
            List<RemoteServerConfiguration> selectedServers = explicitServersTableView.getSelectedServers();

            if (selectedServers.isEmpty()) {
                final String message = String.format("Select at least one remote server for %s.", module.getName());
                throw new ConfigurationException(message, "JRebel settings could not be saved");
            }
        }
    }

    @Override
    @NotNull
    JComponent getComponent() {
        return rootPane;
    }

    @Override
    @NotNull
    String getTitle() {
        return "Remote Servers";
    }

    @Override
    void apply(final boolean rebelEnabled) {
        boolean wasRemoting = isRemoteServerSupportEnabledForModule();

        if (offRadioButton.isSelected()) {
            if (wasRemoting) {
                RemotingUtils.getInstance(module).deleteRemoting();
            }
        }
        else {
            if (useExplicitServersRadioButton.isSelected()) {
                List<RemoteServerConfiguration> selectedServers = explicitServersTableView.getSelectedServers();
                IdeRemoting.getInstance().getConfigurations().setServerSelection(ideModule, ServerSelection.EXPLICIT_INSTANCE);
                // The selection and its list are written as two calls on the shared configuration,
                // selection first.
                IdeRemoting.getInstance().getConfigurations().setExplicitInstanceServers(ideModule, selectedServers);
            }
            else {
                IdeRemoting.getInstance().getConfigurations().setServerSelection(ideModule, ServerSelection.INSTANCE);
            }

            RemotingUtils.getInstance(module).initRemoting();
        }

        RemoteIdeStorageHelper.setDeleteUnindexedFiles(ideModule, deleteFilesCheckBox.isSelected());
    }

    @Override
    void reset(final boolean rebelEnabled) {
         switch (IdeRemoting.getInstance().getConfigurations().getServerSelection(ideModule)) {
             case INSTANCE:
                 useInstanceServersRadioButton.setSelected(true);
                 break;

             case EXPLICIT_INSTANCE:
                 useExplicitServersRadioButton.setSelected(true);
                 break;

             default:
                 offRadioButton.setSelected(true);
                 break;
         }

         deleteFilesCheckBox.setSelected(RemoteIdeStorageHelper.isDeleteUnindexedFiles(ideModule));

         // compareAndSet matches by reference and clears the request in the same step, so it
         // applies once and only to this module. The refresh that follows can still put the
         // selection back on Off when rebelEnabled is false.
         if (selectExplicitOptionForModule.compareAndSet(module, null)) {
             useExplicitServersRadioButton.setSelected(true);
             refreshVisuals(rebelEnabled);
         }
    }

    /**
     * Called at the start of setupUi because link must exist before setupUi sets its text and adds
     * it to the layout.
     */
    private void createUIComponents() {
        link = new JHyperLabel("What is it?", "https://manuals.jrebel.com/jrebel/remoteserver/intellij.html");
    }

    /**
     * NO_SERVERS_OFF and NO_SERVERS_INSTANCE mean no workspace servers exist and the stored
     * selection was OFF or INSTANCE; HAS_SERVERS covers the rest.
     */
    private enum FacetRemoteServersInitState {
        NO_SERVERS_OFF, NO_SERVERS_INSTANCE, HAS_SERVERS
    }

    /**
     * Stores the module whose tab should open on the explicit option; a later call replaces an
     * earlier one that reset never consumed.
     */
    public static void selectExplicitOptionOnNextOpen(Module newValue) {
        selectExplicitOptionForModule.set(newValue);
    }

    /**
     * Builds the grid layout: the outer panel stacks the option rows, the card slot (tablePanel)
     * and a growing vertical spacer. The inner 5-by-5 grid holds Off with the link at the right
     * end, the instance radio with the info icon, the explicit radio, the redeploy notice row and
     * the delete-files checkbox.
     */
    private void setupUi() {
        createUIComponents();
        final JPanel panel1 = new JPanel();
        rootPane = panel1;
        // Sizes of -1 for the gaps let GridLayoutManager use its default spacing.
        panel1.setLayout(new GridLayoutManager(3, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(5, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        offRadioButton = new JRadioButton();
        offRadioButton.setText("Off");
        panel2.add(offRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer2 = new Spacer();
        panel2.add(spacer2, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null));
        useInstanceServersRadioButton = new JRadioButton();
        useInstanceServersRadioButton.setText("Use all active remote servers");
        panel2.add(useInstanceServersRadioButton, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        deleteFilesCheckBox = new JCheckBox();
        deleteFilesCheckBox.setText("When a file is not found in IDE workspace, remove it from remote deployment");
        deleteFilesCheckBox.setToolTipText("JRebel finds files from IDE workspace from folders mapped in rebel.xml");
        panel2.add(deleteFilesCheckBox, new GridConstraints(4, 0, 1, 5, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        useExplicitServersRadioButton = new JRadioButton();
        useExplicitServersRadioButton.setText("Select specific remote servers for this module");
        panel2.add(useExplicitServersRadioButton, new GridConstraints(2, 0, 1, 5, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        link.setText("More info");
        link.setToolTipText("https://jrebel.com/software/jrebel/remoting/");
        panel2.add(link, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer3 = new Spacer();
        panel2.add(spacer3, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null));
        howToImage = new JLabel();
        howToImage.setText("");
        panel2.add(howToImage, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));
        panel2.add(panel3, new GridConstraints(3, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        redeployLabel = new JLabel();
        redeployLabel.setText("This will enable remote server support. This is placeholder");
        panel3.add(redeployLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer4 = new Spacer();
        panel3.add(spacer4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        tablePanel = new JPanel();
        tablePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // tablePanel is left empty here; init adds the card section to it.
        panel1.add(tablePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final ButtonGroup buttonGroup;
        // Grouping the three radios makes them mutually exclusive, which refreshVisuals relies on
        // when it forces Off to be selected.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(offRadioButton);
        buttonGroup.add(useInstanceServersRadioButton);
        buttonGroup.add(useExplicitServersRadioButton);
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same root panel as getComponent.
        return rootPane;
    }
}
