package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.util.IntellijTimeSavedDialogFactory;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.ide.common.ui.timesaved.TimeSavedDialogFactory;

/**
 * The "Statistics" settings page: the time-saved baseline (the application's redeploy time without
 * JRebel), the same panel the setup guide and the time-saved dialog show.
 */
public class StatisticsEditor {

  private final TimeSavedDialogFactory factory = new IntellijTimeSavedDialogFactory();
  private final JPanel root = new JPanel(new BorderLayout());

  public StatisticsEditor() {
    // Fills the page at construction, so getRootComponent never returns an empty panel.
    refresh();
  }

  public JComponent getRootComponent() {
    return root;
  }

  public boolean isModified() {
    return factory.isModified();
  }

  /** The spinner only takes valid values, so there is nothing to reject. */
  public void checkConfig() {
  }

  public void save() {
    // The factory's OK action stores the value, as the time-saved dialog does.
    factory.okAction().run();
  }

  /** Shows the stored value again. */
  public void refresh() {
    // The panel is rebuilt from the factory, which drops any unsaved spinner edit.
    root.removeAll();
    // NORTH keeps the panel at its preferred height instead of stretching it to fill the page.
    root.add(factory.createCenterPanel(), BorderLayout.NORTH);
    root.revalidate();
  }
}
