/*
 * Builds a read-only HTML panel that lists the prerequisites for running the broker and links to
 * its documentation pages, and opens any activated link in the system browser. The constructor
 * first builds the layout, then assembles the HTML with inline styles. The link colour is taken
 * from the IDE's current hyperlink colour, so the page matches the theme that is active at
 * construction time. Documentation links are built by docLink from a shared base address plus a
 * page name. getRootComponent exposes the panel for embedding.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup;

import com.intellij.ui.HyperlinkAdapter;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.BrowserUtil;

/**
 * Static HTML page with basic information on how to run the broker
 */
public class RunViaBrokerPanel {

  /**
   * Inline CSS colour applied to the file names mentioned in the text.
   */
  private static final String FILENAME_COLOR = "#DB5C5C";
  /**
   * Base for every docLink href. Page names are appended directly, so the base must end with a
   * slash.
   */
  private static final String DOCS_BASE = "https://manuals.vendor.example/broker/";

  private JPanel rootComponent;
  private JTextPane contentPane;

  public RunViaBrokerPanel() {

    // This must run first, because contentPane and rootComponent stay null until it does.
    setupUI();

    // The colour is converted to hex for the inline CSS, and text-decoration:none removes the
    // default underline from links.
    String linkColor = UiUtil.colorToHex(UiUtil.getHyperlinkColour());
    String linkStyle = "color:" + linkColor + ";text-decoration:none";
    String filenameStyle = "color:" + FILENAME_COLOR;

    String content = "<html><body><b>Before setting up JRebel Broker, you will need the following:</b>"
      + "<ul>"
      + "<li>Java 21 or newer.</li>"
      + "<br>"
      + "<li>The <span style='" + filenameStyle + "'>jr-broker-server.jar</span> file installed on your machine. "
      + "To download the package that contains the file, under <a style='" + linkStyle + "' href='https://www.vendor.example/releases'>Download Previous Releases</a>, select <b>JRebel Broker Server</b> from the <b>Product</b> dropdown.</li>"
      + "<br>"
      + "<li>The <span style='" + filenameStyle + "'>rebelbroker.lic</span> license file provided by your JRebel Sales contact.</li>"
      + "<br>"
      + "<li>" + docLink(linkStyle, "setting-up-the-broker-server.html", "Setting up the Broker Server") + "</li>"
      + "<br>"
      + "<li>" + docLink(linkStyle, "running-jrebel-broker.html", "Running JRebel Broker") + "</li>"
      + "<br>"
      + "<li>" + docLink(linkStyle, "setting-up-the-jrebel-agent.html", "Setting up the JRebel Agent") + "</li>"
      + "<br>"
      + "<li>" + docLink(linkStyle, "setting-up-intellij-idea-with-jrebel-broker.html", "Setting up IntelliJ IDEA with JRebel Broker") + "</li>"
      + "<br>"
      + "<li>" + docLink(linkStyle, "troubleshooting-issues-with-jrebel-broker.html", "Troubleshooting issues with JRebel Broker") + "</li>"
      + "</ul></body></html>";

    // Content type is set again before setText so the string is parsed as HTML rather than shown
    // as literal text.
    contentPane.setContentType("text/html");
    contentPane.setText(content);
    // With HONOR_DISPLAY_PROPERTIES set, the pane renders HTML in its own font, so the setFont
    // call below takes effect instead of the HTML default.
    contentPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
    contentPane.setFont(rootComponent.getFont());
    contentPane.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      protected void hyperlinkActivated(@NotNull HyperlinkEvent e) {
        // Hrefs that do not form a valid URL give a null getURL and are ignored.
        if (e.getURL() != null) {
          BrowserUtil.silentOpenLink(e.getURL().toString());
        }
      }
    });
  }

  private static String docLink(String linkStyle, String page, String label) {
    // For example, page "a.html" with label "A" yields an anchor whose href is the base followed
    // by a.html and whose text is A. Page and label are inserted unescaped, so they must not
    // contain quotes or markup.
    return "<a style='" + linkStyle + "' href='" + DOCS_BASE + page + "'>" + label + "</a>";
  }

  public JComponent getRootComponent() {
    return rootComponent;
  }

  private void setupUI() {
    JPanel panel = new JPanel();
    rootComponent = panel;
    // Two rows and one column with a 10 px left inset. Row 0 holds the text and row 1 holds a
    // spacer.
    panel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 10, 0, 0), -1, -1, false, false));
    JTextPane pane = new JTextPane();
    contentPane = pane;
    pane.setContentType("text/html");
    pane.setEditable(false);
    pane.setOpaque(false);
    // The text pane fills its cell and may grow or shrink, with a preferred size of 250 by 100.
    panel.add(pane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(250, 100), null));
    final Spacer spacer = new Spacer();
    // This vertical spacer grows to take up extra height, which keeps the text at the top.
    panel.add(spacer, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
  }

  /**
   * Returns the same panel as getRootComponent.
   */
  public JComponent $$$getRootComponent$$$() {
    return rootComponent;
  }
}
