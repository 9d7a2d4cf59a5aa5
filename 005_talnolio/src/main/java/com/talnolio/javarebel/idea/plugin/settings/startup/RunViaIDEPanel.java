/*
 * Builds a static information panel with two rows, each an icon beside a block of HTML text,
 * explaining how to start the current project through the run and debug launcher menu items. The
 * constructor first calls $$$setupUI$$$, which creates every component in a grid with placeholder
 * HTML and icons loaded from resources. It then calls init, which replaces those icons with
 * RebelImage ones, fills in the HTML constants and applies the panel's font to both text panes.
 * The font helper at the end derives the bold heading font from the label's current font.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

public class RunViaIDEPanel {

  private JPanel rootComponent;

  private JTextPane runWithJRebelText;
  private JLabel runWithJRebelIcon;
  private JLabel debugWithJRebelIcon;
  private JTextPane debugWithJRebelText;

  private final StartupInfoPanel parent;

  public RunViaIDEPanel(StartupInfoPanel parent) {
    this.parent = parent;
    // The layout must exist before init runs, because init writes into the labels and panes that
    // it creates.
    $$$setupUI$$$();
    init();
  }

  private void init() {
    // Replaces the icons loaded from resource files during setup.
    runWithJRebelIcon.setIcon(RebelImage.PYRAMID_RUN_BIG.getIcon());
    debugWithJRebelIcon.setIcon(RebelImage.PYRAMID_DEBUG_BIG.getIcon());

    runWithJRebelText.setText(RUN_WITH_JREBEL_TEXT);
    debugWithJRebelText.setText(DEBUG_WITH_JREBEL_TEXT);

    // With HONOR_DISPLAY_PROPERTIES set, the setFont calls below govern the HTML text instead of
    // the HTML renderer's default font.
    runWithJRebelText.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    debugWithJRebelText.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    runWithJRebelText.setFont(rootComponent.getFont());
    debugWithJRebelText.setFont(rootComponent.getFont());
  }

  public JComponent getRootComponent() {
    return rootComponent;
  }
  /**
   * HTML shown beside the run icon. The entity &gt; renders as ">" in the menu path, and
   * margin-top 0 keeps the paragraph close under its heading.
   */
  private static final String RUN_WITH_JREBEL_TEXT = "<html><head></head>\n" +
    "  <body>\n" +
    "    <div>\n" +
    "      <strong>Run with JRebel</strong>\n" +
    "    </div>\n" +
    "    <p style=\"margin-top: 0\">\n" +
    "      Open <strong>Run</strong> &gt; <strong>Run with JRebel</strong> to \n" +
    "      launch the current project with JRebel. Doing this will add the JRebel \n" +
    "      agent to the JVM startup parameters.\n" +
    "    </p>\n" +
    "  </body></html>";
  /**
   * Same structure as the run text, shown in the debug row.
   */
  private static final String DEBUG_WITH_JREBEL_TEXT = "<html><head></head>\n" +
    "  <body>\n" +
    "    <div>\n" +
    "      <strong>Debug with JRebel</strong>\n" +
    "    </div>\n" +
    "    <p style=\"margin-top: 0\">\n" +
    "      Open <strong>Run</strong> &gt; <strong>Debug with JRebel</strong> to \n" +
    "      launch the current project with JRebel. Doing this will add the JRebel \n" +
    "      agent to the JVM startup parameters.\n" +
    "    </p>\n" +
    "  </body></html>";

  /**
   * Builds the form layout.
   */
  private void $$$setupUI$$$() {
    // The grid is 6 rows by 4 columns. Row 0 holds a bold heading across all columns, row 1 a 10
    // px gap, row 2 the run icon and text, row 3 a 15 px gap, row 4 the debug icon and text, and
    // row 5 a spacer that grows.
    rootComponent = new JPanel();
    rootComponent.setLayout(new GridLayoutManager(6, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootComponent.setOpaque(true);
    final JLabel label1 = new JLabel();
    // A null name and size -1 keep the current family and size, so only the style changes to bold.
    Font label1Font = this.$$$getFont$$$(null, Font.BOLD, -1, label1.getFont());
    // The result is null only when the label has no font, and the label then keeps its default.
    if (label1Font != null) label1.setFont(label1Font);
    label1.setText("Use the JRebel launcher buttons to run projects with JRebel.");
    rootComponent.add(label1, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    // This spacer spans columns 0 and 1 and grows vertically, pushing both rows to the top.
    rootComponent.add(spacer1, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    runWithJRebelText = new JTextPane();
    runWithJRebelText.setAutoscrolls(false);
    runWithJRebelText.setContentType("text/html");
    runWithJRebelText.setEditable(false);
    runWithJRebelText.setMargin(new Insets(0, 3, 3, 3));
    runWithJRebelText.setOpaque(false);
    // Placeholder HTML that init replaces.
    runWithJRebelText.setText("<html>\n  <head>\n    \n  </head>\n  <body>\n  </body>\n</html>\n");
    // Column 1 of row 2: the text fills its cell, can grow or shrink, and prefers 250 by 50.
    rootComponent.add(runWithJRebelText, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(250, 50), null));
    runWithJRebelIcon = new JLabel();
    // Alignment 0 together with ANCHOR_NORTH keeps the icon at the top of its cell next to
    // multi-line text.
    runWithJRebelIcon.setAlignmentY(0.0f);
    runWithJRebelIcon.setIcon(new ImageIcon(getClass().getResource("/icons/pyramid_run_big.svg")));
    runWithJRebelIcon.setText("");
    rootComponent.add(runWithJRebelIcon, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    debugWithJRebelIcon = new JLabel();
    debugWithJRebelIcon.setAlignmentY(0.0f);
    debugWithJRebelIcon.setIcon(new ImageIcon(getClass().getResource("/icons/pyramid_debug_big.svg")));
    debugWithJRebelIcon.setOpaque(true);
    debugWithJRebelIcon.setText("");
    rootComponent.add(debugWithJRebelIcon, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    debugWithJRebelText = new JTextPane();
    debugWithJRebelText.setAutoscrolls(false);
    debugWithJRebelText.setContentType("text/html");
    debugWithJRebelText.setEditable(false);
    debugWithJRebelText.setInheritsPopupMenu(false);
    debugWithJRebelText.setMargin(new Insets(0, 3, 3, 3));
    debugWithJRebelText.setOpaque(false);
    debugWithJRebelText.setText("<html>\n  <head>\n    \n  </head>\n  <body>\n  </body>\n</html>\n");
    rootComponent.add(debugWithJRebelText, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(250, 50), null));
    final Spacer spacer2 = new Spacer();
    // Row 3 gap between the run and debug rows, with preferred and maximum height both 15 px.
    rootComponent.add(spacer2, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 15), new Dimension(-1, 15)));
    final Spacer spacer3 = new Spacer();
    // Gap under the heading with a preferred height of 10 px; the final argument is an indent of
    // 1.
    rootComponent.add(spacer3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 10), null, 1));
    final Spacer spacer4 = new Spacer();
    // Column 2 spacers in rows 4 and 2, each capped at 15 px high.
    rootComponent.add(spacer4, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 15), new Dimension(-1, 15)));
    final Spacer spacer5 = new Spacer();
    rootComponent.add(spacer5, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 15), new Dimension(-1, 15)));
  }

  public JComponent $$$getRootComponent$$$() {
    return rootComponent;
  }

  /**
   * Derives a font from the current one, falling back to the current font name when the requested one can't display text.
   */
  private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
    // Without a current font there is nothing to derive from, so the method returns null.
    if (currentFont == null) return null;
    String resultName;
    if (fontName == null) {
      resultName = currentFont.getName();
    } else {
      // A size-10 plain probe is used. The requested name is kept only if the font can display
      // both 'a' and '1'; otherwise the current font's name is used.
      Font testFont = new Font(fontName, Font.PLAIN, 10);
      if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
        resultName = fontName;
      } else {
        resultName = currentFont.getName();
      }
    }
    // A negative style or size means keep the current value. For example, BOLD with size -1 on a
    // 12 pt font gives bold 12 pt.
    Font font = new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    // os.name defaults to "", so a missing property counts as non-macOS.
    boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
    Font fontWithFallback = isMac
      ? new Font(font.getFamily(), font.getStyle(), font.getSize())
      : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
    // The result is wrapped as a FontUIResource, which marks it as coming from the look-and-feel.
    // Look-and-feel updates may then replace it rather than keep it.
    return fontWithFallback instanceof FontUIResource ? fontWithFallback : new FontUIResource(fontWithFallback);
  }
}
