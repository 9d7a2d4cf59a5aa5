/*
 * Abstract Swing base for the step-by-step startup instruction panels, acting as the callback
 * customer of a ManualPanel. The startFlag and endFlag fields gate per-section content.
 * beforeSection clears both, the first onEndOfSection call afterwards builds a "next step" row,
 * and later calls in the same section return null. That row shows the next item number in bold, a
 * "Next →" label and a link that opens the project configuration page in the browser. Subclasses
 * use startFlag the same way for their own start-of-section content.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup.pluto;

import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupInfoPanel;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.jrebel.ide.common.pluto.ManualPanel;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoInfoContainer;

public abstract class ListPanel extends JPanel implements ManualPanel.Customer {

  // Flags so that start-of-section and end-of-section content is added only once per section
  protected boolean startFlag;
  protected boolean endFlag;

  protected final StartupInfoPanel parentPanel;

  public ListPanel(StartupInfoPanel parentPanel) {
    this.parentPanel = parentPanel;
  }

  @Override
  public void beforeSection() {
    // Both flags must be cleared here, or every section after the first would get no start or end
    // content, because the guards would stay set.
    endFlag = false;
    startFlag = false;
  }

  @Override
  public void saveCurrentPath() {
    //nop
  }

  @Override
  public boolean isDarkTheme() {
    // IntelliJ-specific Dark theme detection
    return UiUtil.isUnderDarcula();
  }

  @Override
  public JComponent onStartOfSection(PlutoInfoContainer.Record record, int itemNumber) {
    return null;    //nop
  }

  @Override
  public JComponent onEndOfSection(PlutoInfoContainer.Record record, int nextItemNumber) {
    // Only the first call after beforeSection builds the row. For example, with nextItemNumber 3
    // it shows a bold "3." then "Next →" then the link.
    if(!endFlag) {
      endFlag = true;
      JPanel root = new JPanel();
      // A left-aligned FlowLayout with zero gaps keeps the three labels flush, so the spacing
      // comes only from the label text.
      FlowLayout fl = new FlowLayout(FlowLayout.LEFT, 0, 0);
      root.setLayout(fl);
      root.setBorder(null);

      root.add(new JLabel("<html><b>" + nextItemNumber + ".</b></html>"));
      root.add(new JLabel(" Next  \u2192 "));
      JHyperLabel link = new JHyperLabel("review your project settings.", e -> BrowserUtil.silentOpenLink("https://docs.example/products/quickstart/intellij?run=ide#project-configuration"));
      // A fixed component name lets this link be looked up later through getName.
      link.setName("jrebel.review.project.settings");
      root.add(link);
      return root;
    } else {
      return null;
    }
  }
}
