/*
 * Builds the remote-server instruction tab: a ManualPanel driven by records parsed from the
 * resource manual_remote.txt, with this panel as its callback customer. The selected path is
 * copied into the static lastPath by saveCurrentPath and restored when a new instance is built,
 * falling back to the default remote selection. The start-of-section hook adds a download step
 * only for a record named "windows". The end-of-section hook reuses the inherited next-step row
 * but skips null and fake records. Script properties come from PlutoUtils.createPropertiesRemote
 * and depend only on the OS name.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup.pluto;

import com.talnolio.javarebel.idea.plugin.settings.startup.StartupInfoPanel;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.ide.common.pluto.CodeSnippetPanel;
import org.zeroturnaround.jrebel.ide.common.pluto.ManualPanel;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoInfoContainer;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoUtils;

/**
 * Remote Server instruction block
 *
 */
public final class RunRemoteServerManualPanel extends ListPanel {


  /**
   * Static, so the resource is read and parsed once per class load and shared by every instance.
   */
  private static final PlutoInfoContainer dataSource;

  static {
    dataSource = new PlutoInfoContainer(PlutoUtils.readResource("manual_remote.txt"));
  }

  private final ManualPanel mpanel;

  // Static and preserved between tabs but not between IDE sessions
  private static String[] lastPath;

  public RunRemoteServerManualPanel(StartupInfoPanel parentPanel) {
    super(parentPanel);

    setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    setLayout(new BorderLayout());

    // Unlike the CLI panel, this passes null where the CLI panel passes the current OS name.
    mpanel = new ManualPanel(Integer.MAX_VALUE,
        "Use the following startup scripts when running JRebel on a remote server.",
        dataSource, null, this);

    add(mpanel, BorderLayout.CENTER);

    // Uses the selection saved by an earlier instance if there is one, otherwise the default
    // remote selection.
    mpanel.selectPath(lastPath == null ? PlutoUtils.DEFAULT_SELECTION_REMOTE : lastPath);

    doLayout();
  }

  @Override
  public void saveCurrentPath() {
    // Stores the current selection in the static field, so the next instance's constructor
    // restores it.
    lastPath = mpanel.getSelectedPath();
  }

  // No end-of-section content for missing or fake records
  @Override
  public JComponent onEndOfSection(PlutoInfoContainer.Record record, int nextItemNumber) {
    if(record == null || record.isFake()) return null;
    return super.onEndOfSection(record, nextItemNumber);
  }

  @Override
  public JComponent onStartOfSection(PlutoInfoContainer.Record record, int itemNumber) {
    // The null and fake checks come before startFlag is set, so such records do not use up the
    // section's single start slot.
    if(record == null || record.isFake()) return null;
    JComponent root = null;
    if(startFlag) return null;
    startFlag = true;

    // Dependent on what's inside manual_remote.txt
    if(record.getName().equalsIgnoreCase("windows")) {

      root = new JPanel();
      root.setLayout(new BorderLayout());
      root.setBorder(null);
      JLabel topLabel = new JLabel("<html><b>" + itemNumber + ".</b> " +
          "Download and extract JRebel onto the remote server. Download link:</html>");
      root.add(topLabel, BorderLayout.PAGE_START);
      root.add(Box.createVerticalStrut(10), BorderLayout.CENTER);
      root.add(new CodeSnippetPanel("https://downloads.example/stable-nosetup.zip", isDarkTheme()), BorderLayout.PAGE_END);
    }
    // For any name other than "windows" this returns null, but startFlag is already set, so no
    // later record in the same section gets start content.
    return root;
  }

  @Override
  public Properties getPropertiesFormattedForOS(PlutoInfoContainer.Record record, String curOS) {
    // The record is ignored; only curOS affects the properties.
    return PlutoUtils.createPropertiesRemote(curOS);
  }

}
