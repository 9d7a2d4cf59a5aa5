/*
 * Builds the about panel as two stacked blocks, one per agent, each with a logo, a version line
 * and four hyperlink labels. The constructor first runs setupUi, which calls createUIComponents to
 * make the hyperlink labels with their targets and then lays out every component. Only after that
 * does the constructor swap the placeholder logo texts for icons and fill both version lines from
 * one shared template. getRootComponent hands the finished panel to the settings page, and getFont
 * is a helper used once, for the first version label.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

import org.zeroturnaround.jrebel.ide.common.utils.BuildInfoUtil;

public class AboutEditor {

    /**
     * Filled with String.replace, which substitutes literal text rather than a regex, so the
     * ${...} markers need no escaping.
     */
    private static final String VERSION_COPYRIGHT_TEMPLATE = "Version ${version}, ${copyright}";

    private JPanel rootPanel;

    private JLabel jrebelLogo;
    private JLabel jrebelVersion;
    private JHyperLabel jrebelChangeLog;
    private JHyperLabel jrebelEULA;
    private JHyperLabel jrebelDocumentation;
    private JHyperLabel jrebelEmail;

    private JLabel xrebelLogo;
    private JLabel xrebelVersion;
    private JHyperLabel xrebelChangeLog;
    private JHyperLabel xrebelEula;
    private JHyperLabel xrebelDocumentation;
    private JHyperLabel xrebelEmail;

    public AboutEditor() {
        // setupUi has to run first because it creates the logo and version labels used below;
        // without it those fields are null.
        setupUi();

        jrebelLogo.setText("");
        jrebelLogo.setIcon(RebelImage.JR_LOGO.getIcon());

        final String copyrightString = BuildInfoUtil.getCopyrightLabelString(JRebelIdeaPlugin.getVersion());

        jrebelVersion.setText(VERSION_COPYRIGHT_TEMPLATE
                .replace("${version}", JRebelIdeaPlugin.getVersion())
                .replace("${copyright}", copyrightString)
        );

        xrebelLogo.setText("");
        xrebelLogo.setIcon(RebelImage.XR_LOGO.getIcon());

        // The second block's version comes from the specification version of
        // JRebelIntegration.getInstance().getXRebel(), not from the plugin version.
        final String xrebelVersionString = JRebelIntegration.getInstance().getXRebel().getSpecificationVersion();

        xrebelVersion.setText(VERSION_COPYRIGHT_TEMPLATE
                .replace("${version}", xrebelVersionString)
                .replace("${copyright}", copyrightString)
        );
    }

    public JPanel getRootComponent() {
        return rootPanel;
    }

    /**
     * Creates the eight hyperlink labels with fixed targets. setupUi calls this before anything
     * else, because it configures and adds these fields without constructing them.
     */
    private void createUIComponents() {
        jrebelChangeLog = new JHyperLabel("https://www.vendor.example/software/agent/whats-new/intellij");
        jrebelEULA = new JHyperLabel("https://www.vendor.example/software/eula/");
        jrebelDocumentation = new JHyperLabel("https://manuals.vendor.example/agent/");
        jrebelEmail = new JHyperLabel("mailto:support@vendor.example");

        xrebelChangeLog = new JHyperLabel("https://www.vendor.example/software/profiler/changelog/");
        xrebelEula = new JHyperLabel("https://www.vendor.example/software/eula/");
        xrebelDocumentation = new JHyperLabel("https://manuals.vendor.example/profiler/");
        xrebelEmail = new JHyperLabel("mailto:support@vendor.example");
    }

    private void setupUi() {
        createUIComponents();

        // The root is a GridBagLayout in one main column. Row 0 holds the first block, row 1 a
        // spacer, row 2 the second block and row 3 a filler, with one more filler beside row 0 in
        // column 1.
        rootPanel = new JPanel();
        rootPanel.setLayout(new GridBagLayout());
        rootPanel.setName("rebel.panel.about");
        // A titled border with no title, used only for its 15-pixel empty margin on every side.
        rootPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

        final JPanel panel1 = new JPanel();
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 3;
        // The very large vertical weight makes this empty row 3 take almost all spare height,
        // which keeps both blocks at the top.
        gbc.weighty = 100000.0;
        gbc.fill = GridBagConstraints.BOTH;
        rootPanel.add(panel1, gbc);

        final Container jrebel = new JPanel();

        // Six rows by one column, filled in rows 0 to 5 with the logo, version line, changelog,
        // license agreement, documentation and support mail.
        jrebel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));

        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;

        rootPanel.add(jrebel, gridBagConstraints);

        jrebelLogo = new JLabel();
        jrebelLogo.setHorizontalAlignment(SwingConstants.CENTER);
        // Placeholder text; the constructor clears it and sets the logo icon once setupUi has
        // returned.
        jrebelLogo.setText("JREBEL LOGO");
        jrebelLogo.setVerticalAlignment(SwingConstants.TOP);
        jrebelLogo.setVerticalTextPosition(SwingConstants.TOP);
        jrebel.add(jrebelLogo, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, 0, 0, null, null, null));

        jrebelVersion = new JLabel();
        Font font;
        // Passing a null name and -1 for style and size keeps the label's current name, style and
        // size, so only the font's construction and resource wrapping change.
        font = getFont(null, -1, -1, jrebelVersion.getFont());
        // getFont returns null only when the label has no font; the label then keeps its default.
        if (font != null) jrebelVersion.setFont(font);
        jrebelVersion.setHorizontalAlignment(SwingConstants.LEFT);
        jrebelVersion.setText("©");
        jrebel.add(jrebelVersion, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, 0, 0, null, null, null));

        // Each hyperlink row fills horizontally and may shrink or grow, while the logo and version
        // rows use fixed size policies (0).
        jrebelChangeLog.setHorizontalAlignment(SwingConstants.LEFT);
        jrebelChangeLog.setText("JRebel changelog");
        jrebel.add(jrebelChangeLog, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        jrebelEULA.setHorizontalAlignment(SwingConstants.LEFT);
        jrebelEULA.setText("End-user license agreement");
        jrebel.add(jrebelEULA, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        jrebelDocumentation.setHorizontalAlignment(SwingConstants.LEFT);
        jrebelDocumentation.setText("Documentation");
        jrebel.add(jrebelDocumentation, new com.intellij.uiDesigner.core.GridConstraints(4, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        jrebelEmail.setHorizontalAlignment(SwingConstants.LEFT);
        jrebelEmail.setText("support@vendor.example");
        jrebel.add(jrebelEmail, new com.intellij.uiDesigner.core.GridConstraints(5, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        // The second block repeats the six-row layout of the first, but its logo and version
        // labels keep the default alignment and font.
        final Container xrebel = new JPanel();

        xrebel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Row 2 puts the second block below the spacer in row 1.
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;

        rootPanel.add(xrebel, gridBagConstraints);

        xrebelLogo = new JLabel();
        xrebelLogo.setText("XREBEL LOGO");
        xrebel.add(xrebelLogo, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, 0, 0, null, null, null));

        xrebelVersion = new JLabel();
        xrebelVersion.setText("©");
        xrebel.add(xrebelVersion, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, 0, 0, null, null, null));

        xrebelChangeLog.setHorizontalAlignment(SwingConstants.LEFT);
        xrebelChangeLog.setText("XRebel changelog");
        xrebel.add(xrebelChangeLog, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        xrebelEula.setHorizontalAlignment(SwingConstants.LEFT);
        xrebelEula.setText("End-user license agreement");
        xrebel.add(xrebelEula, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        xrebelDocumentation.setHorizontalAlignment(SwingConstants.LEFT);
        xrebelDocumentation.setText("Documentation");
        xrebel.add(xrebelDocumentation, new com.intellij.uiDesigner.core.GridConstraints(4, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        xrebelEmail.setHorizontalAlignment(SwingConstants.LEFT);
        xrebelEmail.setText("support@vendor.example");
        xrebel.add(xrebelEmail, new com.intellij.uiDesigner.core.GridConstraints(5, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        // Empty spacer in row 1; its ipady of 5 adds five pixels to its minimum height, separating
        // the two blocks.
        final JPanel panel2 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.ipady = 5;
        rootPanel.add(panel2, gbc);

        // Empty filler in column 1 beside the first block; its large horizontal weight takes the
        // spare width, so the blocks stay at the left.
        final JPanel panel3 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 10000.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.ipady = 7;
        rootPanel.add(panel3, gbc);
    }

    /**
     * Returns the same panel as getRootComponent, typed as JComponent.
     */
    public JComponent $$$getRootComponent$$$() {
        return rootPanel;
    }

    /**
     * Builds a font from an optional name, style and size, taking anything missing from the
     * current font: a null name or a negative style or size keeps the current value.
     */
    private Font getFont(String fontName, int style, int size, Font currentFont) {
        if (currentFont == null) {
            return null;
        }
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            // A requested name is used only if a 10-point plain test font of that name can draw
            // both 'a' and '1'; otherwise the current font's name is kept.
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        Font font = new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
        // os.name defaults to an empty string, so a missing property counts as not Mac.
        boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
        // On Mac a plain Font of the same family, style and size is built; elsewhere the font is
        // obtained from a fresh StyleContext.
        Font fontWithFallback = isMac
                ? new Font(font.getFamily(), font.getStyle(), font.getSize())
                : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
        // Wrapping in FontUIResource marks the font as supplied by the look and feel, which Swing
        // replaces on a look-and-feel update; a font that is already a FontUIResource is returned
        // as is.
        return fontWithFallback instanceof FontUIResource ? fontWithFallback : new FontUIResource(fontWithFallback);
    }

}
