/*
 * Builds the local command-line startup tab: a ManualPanel over records parsed from
 * manual_cli.txt, given the current OS name and this panel as customer. The constructor restores
 * the static savedPath if an earlier instance stored one, otherwise the auto-detected path. That
 * path is the default local selection with index 1 replaced by the target environment that
 * TargetEnvironmentDetector returns. When index 1 holds a value and the chosen path equals the
 * auto-detected one, a grey disclaimer label is inserted at the top of the ManualPanel's scrolled
 * content. The insertion goes through SwingUtils.safeSwingOperation and is guarded against
 * duplicates by component name. Script properties are built from the embedded agent file.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup.pluto;

import com.intellij.ui.JBColor;
import com.talnolio.javarebel.idea.plugin.EmbeddedAgents;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupInfoPanel;
import com.talnolio.javarebel.idea.plugin.settings.startup.TargetEnvironmentDetector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.zeroturnaround.jrebel.ide.common.pluto.ManualPanel;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoInfoContainer;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoUtils;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

/**
 * CLI startup instructions panel
 *
 */
public final class RunViaCLIPanel extends ListPanel implements ManualPanel.Customer {

  // Shown when the target environment was detected automatically
  private static final String DISCLAIMER_NAME = "jrebel.cli.auto.detected.disclaimer";
  private static final String DISCLAIMER_TEXT = "Note: \"Target environment\" was detected automatically. Change it from the dropdown if needed.";

  /**
   * Parsed once per class load and shared by all instances.
   */
  private static final PlutoInfoContainer dataSource;

  static {
    dataSource = new PlutoInfoContainer(PlutoUtils.readResource("manual_cli.txt"));
  }

  private final ManualPanel mpanel;

  // Static, not preserved between IDE sessions, only between tabs
  private static String[] savedPath;

  public RunViaCLIPanel(StartupInfoPanel parent) {
    super(parent);

    setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    setLayout(new BorderLayout());

    mpanel = new ManualPanel(Integer.MAX_VALUE,
        "Select your Java and target environment to generate the JRebel startup script.",
        dataSource, PlutoUtils.getOSName(), this);

    add(mpanel, BorderLayout.CENTER);

    // Try to guess the target environment locally
    String[] autoDetectedPath = getAutoDetectedPath();
    String[] storedPath = savedPath == null ? autoDetectedPath : savedPath;
    mpanel.selectPath(storedPath);
    // For example, if detection returns X and nothing was saved, storedPath is the same array as
    // the detected path, so the disclaimer appears. A saved path that differs fails Arrays.equals,
    // and no disclaimer is shown.
    if (autoDetectedPath[1] != null && Arrays.equals(storedPath, autoDetectedPath)) {
      // "Target Environment" has been selected automatically and wasn't changed by user
      SwingUtils.safeSwingOperation(this::insertDisclaimerIntoContent);
    }

    doLayout();
  }

  private String[] getAutoDetectedPath() {
    // The default array is cloned so that writing index 1 does not alter the shared PlutoUtils
    // default.
    String[] path = PlutoUtils.DEFAULT_SELECTION_LOCAL.clone();
    String targetEnvironment = TargetEnvironmentDetector.detect(this);
    if (targetEnvironment != null) {
      path[1] = targetEnvironment;
    }
    return path;
  }

  private void insertDisclaimerIntoContent() {
    JPanel content = findContentPanel();
    // If no scrolled content panel is found, the disclaimer is silently skipped.
    if (content == null) return;
    // The name check keeps repeated calls from adding a second label.
    if (!hasDisclaimer(content)) {
      // Index 0 places the label first. Revalidate and repaint are needed because the content is
      // changed after it was laid out.
      content.add(createDisclaimerLabel(), 0);
      content.revalidate();
      content.repaint();
    }
  }

  private JPanel findContentPanel() {
    for (Component component : mpanel.getComponents()) {
      if (component instanceof JScrollPane) {
        Component content = ((JScrollPane)component).getViewport().getView();
        // Only the first JScrollPane among the ManualPanel's children is examined. If its view is
        // not a JPanel, the result is null.
        return content instanceof JPanel ? (JPanel)content : null;
      }
    }
    return null;
  }

  private boolean hasDisclaimer(JPanel content) {
    for (Component component : content.getComponents()) {
      if (DISCLAIMER_NAME.equals(component.getName())) {
        return true;
      }
    }
    return false;
  }

  private JLabel createDisclaimerLabel() {
    JLabel label = new JLabel(DISCLAIMER_TEXT);
    label.setName(DISCLAIMER_NAME);
    label.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
    label.setForeground(JBColor.GRAY);
    return label;
  }

  @Override
  public void saveCurrentPath() {
    // Static, so the selection survives switching tabs but is lost with the class.
    savedPath = mpanel.getSelectedPath();
  }

  @Override
  public Properties getPropertiesFormattedForOS(PlutoInfoContainer.Record record, String curOS) {

    String agentPath = EmbeddedAgents.getGriffinAgentPath();
    // A missing agent path becomes a null File, which is passed on to createPropertiesCli.
    File agentFile = agentPath == null ? null : new File(agentPath);
    return PlutoUtils.createPropertiesCli(agentFile);
  }


}
