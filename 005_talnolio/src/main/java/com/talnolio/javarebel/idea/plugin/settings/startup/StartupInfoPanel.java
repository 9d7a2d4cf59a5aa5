/*
 * Builds the startup page as a column: a bold question label, a row of four mutually exclusive
 * radio buttons, a separator, and a content area that is refilled for the chosen option. Each
 * radio is paired with a startup scenario in an array whose order defines the integer index kept
 * in the settings service. Clicking a radio saves the current content panel's path, the scenario
 * preference and the index, then swaps in the content panel for the new choice. setupUI must run
 * before init, because init reads and wires the buttons that setupUI creates.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.settings.startup.pluto.ListPanel;
import com.talnolio.javarebel.idea.plugin.settings.startup.pluto.RunRemoteServerManualPanel;
import com.talnolio.javarebel.idea.plugin.settings.startup.pluto.RunViaCLIPanel;
import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

import org.zeroturnaround.jrebel.ide.common.startup.StartupScenario;
import org.zeroturnaround.jrebel.ide.common.startup.StartupScenarioPreferences;

public class StartupInfoPanel {

    private JPanel rootComponent;
    private JRadioButton runViaIDERadioButton;
    private JRadioButton runUsingCLIRadioButton;
    private JRadioButton runOnARemoteRadioButton;
    private JRadioButton runViaBrokerRadioButton;
    private JLabel howDoYouRunLabel;
    private JPanel runInfoContentPanel;
    private JSeparator separator;

    /**
     * Array order is the stored format (0 IDE, 1 CLI, 2 remote, 3 broker), so reordering entries
     * would make saved indexes select different buttons.
     */
    private StartupSelection[] startupSelections;

    public StartupInfoPanel() {
        setupUI();
        init();
    }

    private void init() {
        startupSelections = new StartupSelection[]{
                new StartupSelection(runViaIDERadioButton, StartupScenario.IDE),
                new StartupSelection(runUsingCLIRadioButton, StartupScenario.CLI),
                new StartupSelection(runOnARemoteRadioButton, StartupScenario.REMOTE),
                new StartupSelection(runViaBrokerRadioButton, StartupScenario.BROKER)
        };

        // This click happens before the listener below is attached, so it neither saves settings
        // nor rebuilds the content. The updateRunInfoPanel call at the end of init fills the
        // content area instead.
        setSelectedRadio(RebelSettingsService.getInstance().getSettingsStartupRadioSelection());

        // One listener serves all four buttons. Saving runs before the rebuild, so the outgoing
        // content panel's path is saved while it is still a child of the content area.
        ActionListener radioButtonListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveRadioButtonPosition();
                updateRunInfoPanel();
            }
        };

        for(StartupSelection selection : startupSelections) {
            selection.button.addActionListener(radioButtonListener);
        }

        updateRunInfoPanel();
    }

    /**
     * Asks the first ListPanel among the content area's children to save its path; when no such
     * child is present, nothing is saved.
     */
    public void saveCurrentPathForActivePanel(){
        ListPanel currentListPanel = null;
        for(Component c : runInfoContentPanel.getComponents()) {
            if(c instanceof ListPanel) {
                currentListPanel = (ListPanel) c;
                break;
            }
        }

        if(currentListPanel != null){
            currentListPanel.saveCurrentPath();
        }
    }

    private void updateRunInfoPanel() {
        // This must precede removeAll, since afterwards the outgoing panel can no longer be found
        // among the children.
        saveCurrentPathForActivePanel();

        runInfoContentPanel.removeAll();
        String position = BorderLayout.CENTER;
        // At most one branch matches because the ButtonGroup allows a single selection. The IDE
        // and broker panels expose a root component, while the remote and command-line panels are
        // added directly.
        if (runViaIDERadioButton.isSelected()) {
            RunViaIDEPanel runViaIDEPanel = new RunViaIDEPanel(this);
            runInfoContentPanel.add(runViaIDEPanel.getRootComponent(), position);
        } else if (runOnARemoteRadioButton.isSelected()) {
            runInfoContentPanel.add(new RunRemoteServerManualPanel(this), position);
        } else if (runUsingCLIRadioButton.isSelected()) {
            runInfoContentPanel.add(new RunViaCLIPanel(this), position);
        } else if (runViaBrokerRadioButton.isSelected()) {
            runInfoContentPanel.add(new RunViaBrokerPanel().getRootComponent(), position);
        } else {
            runInfoContentPanel.removeAll();
        }

        // Without revalidation and layout after swapping children, the new panel may not be sized
        // or shown until a later layout pass.
        runInfoContentPanel.revalidate();
        runInfoContentPanel.doLayout();
    }

    public JComponent getRootComponent() {
        return rootComponent;
    }

    /**
     * Out-of-range indexes fall back to the first entry, so 4 or -1 both select the IDE radio.
     * doClick also fires the button's action listeners, so after init this saves settings and
     * rebuilds the content.
     */
    private void setSelectedRadio(int selectedRadio){
        if(selectedRadio >= startupSelections.length || selectedRadio < 0){
            selectedRadio = 0;
        }
        startupSelections[selectedRadio].button.doClick();
    }

    /**
     * Returns the array index of the selected button, or 0 when none is selected, which matches
     * the fallback in setSelectedRadio.
     */
    public int getSelectedRadio(){
        for(int i = 0; i < startupSelections.length; i++) {
            if(startupSelections[i].button.isSelected()){
                return i;
            }
        }
        return 0;
    }

    public void restoreRadioButtonPosition() {
        setSelectedRadio(RebelSettingsService.getInstance().getSettingsStartupRadioSelection());
    }

    /**
     * Both apply and every radio click come through here. The order is: the list panel's path,
     * then the scenario preference, then the index in the settings service.
     */
    public void saveRadioButtonPosition(){
        saveCurrentPathForActivePanel();
        saveSelectedTabToPrefs();
        RebelSettingsService.getInstance().setSettingsStartupRadioSelection(getSelectedRadio());
    }

    /**
     * Writes the scenario paired with the selected button; with no selection nothing is written.
     */
    private void saveSelectedTabToPrefs(){
        for(StartupSelection selection : startupSelections) {
            if(selection.button.isSelected()){
                StartupScenarioPreferences.saveIdeStartupScenario(selection.scenario);
                return;
            }
        }
    }

    // GUI initializer generated by IntelliJ IDEA GUI Designer
    private void setupUI() {
        JPanel _1;
        _1 = new JPanel();
        this.$$$loadMainPanel$$$(_1);
        rootComponent = _1;
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadMainPanel$$$(JPanel mainPanel1) {
        // Four rows in one column: the label in row 0, the radio row in row 1, the separator in
        // row 2, and the content area in row 3. Only the content area wants to grow in both
        // directions, so it takes the spare space.
        mainPanel1.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        // The four radios sit in columns 0 to 3 and a growing spacer in column 4 takes extra
        // width, keeping the radios packed to the left.
        panel1.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel1.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        runViaIDERadioButton = new JRadioButton();
        runViaIDERadioButton.setName("rebel.run.via.ide");
        // The IDE radio starts selected, so one option is chosen even before init applies the
        // stored index.
        runViaIDERadioButton.setSelected(true);
        runViaIDERadioButton.setText("Run via IDE");
        runViaIDERadioButton.setToolTipText("Learn how to run your servers and applications with JRebel within the IDE.");
        panel1.add(runViaIDERadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        runUsingCLIRadioButton = new JRadioButton();
        runUsingCLIRadioButton.setName("rebel.run.locally.cli");
        runUsingCLIRadioButton.setText("Run locally from command line");
        runUsingCLIRadioButton.setToolTipText("Generate and review startup scripts for servers launched from outside the IDE on local machine. JRebel startup parameter has to be present in the server startup script.");
        panel1.add(runUsingCLIRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        runOnARemoteRadioButton = new JRadioButton();
        runOnARemoteRadioButton.setName("rebel.run.remote.server.or.vm");
        runOnARemoteRadioButton.setText("Run on a remote server or VM");
        runOnARemoteRadioButton.setToolTipText("Generate and review startup scripts for servers launched on a remote machine. JRebel startup parameter has to be present in the remote server startup script.");
        panel1.add(runOnARemoteRadioButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        runViaBrokerRadioButton = new JRadioButton();
        runViaBrokerRadioButton.setName("rebel.run.via.broker");
        runViaBrokerRadioButton.setText("Run via Broker");
        runViaBrokerRadioButton.setToolTipText("Set up JRebel Broker to enable remote class reloading through a broker server.");
        panel1.add(runViaBrokerRadioButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        howDoYouRunLabel = new JLabel();
        // A null name and size -1 keep the label's current family and size, changing only the
        // style to bold.
        Font howDoYouRunLabelFont = this.getFont(null, Font.BOLD, -1, howDoYouRunLabel.getFont());
        if (howDoYouRunLabelFont != null) howDoYouRunLabel.setFont(howDoYouRunLabelFont);
        howDoYouRunLabel.setText("How do you run your server or application?");
        mainPanel1.add(howDoYouRunLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new BorderLayout(0, 0));
        runInfoContentPanel = panel2;
        runInfoContentPanel.setName("rebel.run.info.content.panel");
        mainPanel1.add(panel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        separator = new JSeparator();
        mainPanel1.add(separator, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // Grouping makes the radios mutually exclusive, which updateRunInfoPanel and
        // getSelectedRadio rely on.
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(runViaIDERadioButton);
        buttonGroup.add(runUsingCLIRadioButton);
        buttonGroup.add(runOnARemoteRadioButton);
        buttonGroup.add(runViaBrokerRadioButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return rootComponent;
    }

    /**
     * @noinspection ALL
     */
    private Font getFont(String fontName, int style, int size, Font currentFont) {
        // Returning null here makes the caller leave the label's font unchanged.
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            // A requested family is used only if a 10-point plain instance can render both 'a' and
            // '1'; otherwise the current name is kept.
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        Font font = new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
        // On Mac systems, judged by the os.name property, the font is rebuilt from its family;
        // elsewhere StyleContext supplies it. In both cases the result is wrapped as a
        // FontUIResource unless it already is one.
        boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
        Font fontWithFallback = isMac
                ? new Font(font.getFamily(), font.getStyle(), font.getSize())
                : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
        return fontWithFallback instanceof FontUIResource
                ? fontWithFallback
                : new FontUIResource(fontWithFallback);
    }

    /**
     * Pairs a radio button with the scenario written to preferences when that button is selected.
     */
    private static class StartupSelection {
        JRadioButton button;
        StartupScenario scenario;

        private StartupSelection(JRadioButton button, StartupScenario scenario){
            this.button = button;
            this.scenario = scenario;
        }
    }
}
