/*
 * Builds a settings panel with three stacked sections: the JRebel license status, a fixed XRebel
 * note, and a work-offline section. The constructor runs the layout routine, which first creates
 * the custom license and offline panels and then places them in nested grids. The offline panel
 * gets this editor as its delegate, so licensing status changes come back through
 * licensingStatusChanged. That callback shows the whole work-offline section only for a valid
 * license whose source is a server. dispose releases both custom panels.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;

import java.awt.Dimension;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanel;
import org.zeroturnaround.jrebel.ide.common.ui.offline.WorkOfflineUIDelegate;

@SuppressWarnings("rawtypes")
public class JRebelSettingsEditor implements WorkOfflineUIDelegate {

  /**
   * Top-level grid returned by both root getters; it holds the license section, the XRebel note,
   * the offline section and a trailing spacer.
   */
  private JPanel rootComponent;

  private JPanel licenseStatusPanel;
  private JPanel workOfflinePanel;

  /**
   * Holds the offline title, its separator and the offline panel, so a single setVisible call
   * shows or hides the whole section.
   */
  private JPanel workOfflineParentPanel;

  public JRebelSettingsEditor() {
    $$$setupUI$$$();
  }

  public JPanel getRootComponent() {
    return rootComponent;
  }

  private void createUIComponents() {
    LicenseDataPanel licenseDataPanel = new IntellijLicenseDataPanel();
    // The lambda reads the field when it runs, not when it is created, so it gets the license
    // panel assigned on the next line as the parent for the activation action.
    licenseDataPanel.setController(() -> ActivateAction.open(null, licenseStatusPanel, null));
    licenseStatusPanel = licenseDataPanel;
    // Passing this registers the editor as the delegate that receives licensing status changes.
    workOfflinePanel = new IntellijWorkOfflinePanel(this);
  }

  /**
   * The casts rely on the fields still holding the types assigned in createUIComponents.
   */
  public void dispose() {
    if (licenseStatusPanel != null) {
      ((LicenseDataPanel)licenseStatusPanel).dispose();
    }
    if (workOfflinePanel != null) {
      ((IntellijWorkOfflinePanel)workOfflinePanel).dispose();
    }
  }

  @Override
  public void licensingStatusChanged(final LicensingStatus status) {

    // The visibility change is queued on the Swing event dispatch thread, whatever thread
    // delivered the status.
    SwingUtilities.invokeLater(() -> {
      // Skips the update when the offline section has not been built yet.
      if (workOfflineParentPanel != null) {
        // A valid license from SERVER shows the section, and a valid license from any other source
        // hides it. An invalid license type hides it without reading status.license, because &&
        // stops evaluating after the first false operand.
        boolean isVisible = status.hasValidLicenseType() && status.license.getLicenseSource() == LicenseSource.SERVER;
        workOfflineParentPanel.setVisible(isVisible);
      }
    });
  }

  private void $$$setupUI$$$() {
    // Must run first: the lines below call setName and add on licenseStatusPanel and
    // workOfflinePanel, and both fields are null until this call.
    createUIComponents();
    rootComponent = new JPanel();
    // Four rows, one column used per section: row 0 is the JRebel license, row 1 the XRebel note,
    // row 2 work offline, and row 3 a spacer that takes up the leftover vertical space.
    rootComponent.setLayout(
        new com.intellij.uiDesigner.core.GridLayoutManager(4, 4, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(
        new com.intellij.uiDesigner.core.GridLayoutManager(2, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
    rootComponent
        .add(panel1, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 4, 0, 3, 3, 3, null, null, null));
    panel1.setBorder(BorderFactory
                         .createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, SystemColor.activeCaptionBorder));
    licenseStatusPanel.setName("rebel.panel.license");
    // Row 1 spans both columns, under the title and separator in row 0.
    panel1.add(licenseStatusPanel, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null, 1));
    licenseStatusPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));
    final JSeparator separator1 = new JSeparator();
    panel1.add(separator1, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, 0, 1, 6, 6, null, null, null));
    final JLabel label1 = new JLabel();
    label1.setText("JRebel License");
    panel1.add(label1, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
    rootComponent.add(spacer1, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(
        new com.intellij.uiDesigner.core.GridLayoutManager(3, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
    rootComponent
        .add(panel2, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 4, 0, 3, 3, 1, null, null, null));
    panel2.setBorder(BorderFactory
                         .createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, SystemColor.activeCaptionBorder));
    final JLabel label2 = new JLabel();
    label2.setText("XRebel must be activated within the application when started with XRebel.");
    // The XRebel note sits in row 2, below the title row, spanning both columns.
    panel2.add(label2, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 2, 8, 0, 0, 0, null, null, null, 2));
    final JSeparator separator2 = new JSeparator();
    panel2.add(separator2, new com.intellij.uiDesigner.core.GridConstraints(1, 1, 1, 1, 0, 1, 6, 0, null, null, null));
    final JLabel label3 = new JLabel();
    label3.setText("XRebel License");
    panel2.add(label3, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final com.intellij.uiDesigner.core.Spacer spacer2 = new com.intellij.uiDesigner.core.Spacer();
    // A spacer fixed at 10 pixels high in row 0 leaves a gap above the XRebel title.
    panel2.add(spacer2,
               new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, 0, 2, 1, 0, null, new Dimension(-1, 10), new Dimension(-1, 10)));
    workOfflineParentPanel = new JPanel();
    workOfflineParentPanel.setLayout(
        new com.intellij.uiDesigner.core.GridLayoutManager(3, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
    rootComponent.add(workOfflineParentPanel,
                      new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 4, 0, 3, 3, 3, null, null, null));
    final JLabel label4 = new JLabel();
    label4.setText("Work offline");
    workOfflineParentPanel.add(label4, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JSeparator separator3 = new JSeparator();
    workOfflineParentPanel
        .add(separator3, new com.intellij.uiDesigner.core.GridConstraints(1, 1, 1, 1, 0, 1, 6, 6, null, null, null));
    // The offline panel fills row 2 across both columns, below its title row.
    workOfflineParentPanel.add(workOfflinePanel,
                               new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 2, 0, 3, 3, 3, null, null, null, 1));
    final com.intellij.uiDesigner.core.Spacer spacer3 = new com.intellij.uiDesigner.core.Spacer();
    workOfflineParentPanel.add(spacer3,
                               new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, 0, 2, 1, 0, null, new Dimension(-1, 10), new Dimension(-1, 10)));
  }

  /**
   * Returns the same panel as getRootComponent.
   */
  public JComponent $$$getRootComponent$$$() {
    return rootComponent;
  }
}
