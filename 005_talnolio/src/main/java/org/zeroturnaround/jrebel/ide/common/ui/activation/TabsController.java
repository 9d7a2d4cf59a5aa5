package org.zeroturnaround.jrebel.ide.common.ui.activation;

import javax.swing.JTabbedPane;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * The pages of the activation dialog and its buttons: the licence page (team evaluation / licence),
 * the individual trial page when a trial is available, and the offline key page. The primary
 * button activates what the selected page holds; an activation's outcome is shown on the page, and
 * a valid licence turns the close button into what the controller configures.
 */
public class TabsController {

  public enum Page {
    individualTrial, teamEval
  }

  private final JTabbedPane tabs;
  private final ActivationPanelButtonManager buttons;
  private final JRebelActivationDialog.Controller controller;
  private final LicensingStatus statusBefore;
  private final JRebelLicenseActivationPanel licensePanel;
  private final JRebelTrialOnlineActivationPanel trialPanel;
  private final JRebelTrialOfflineActivationPanel offlinePanel;

  public TabsController(JTabbedPane tabs, ActivationPanelButtonManager buttons, JRebelActivationDialog.Controller controller,
      LicensingStatus statusBefore, LiveTrialInfo trialInfo, Page pageToOpen) {
    this.tabs = tabs;
    this.buttons = buttons;
    this.controller = controller;
    this.statusBefore = statusBefore;
    JRebelLicenseActivationPanel.Data initial = controller.getInitialData();
    this.licensePanel = new JRebelLicenseActivationPanel(initial);
    // Without a trial this stays null, so every use of trialPanel checks for it; the trial form
    // starts with the initial email when there is initial data.
    this.trialPanel = trialInfo.isTrialAvailable() ? new JRebelTrialOnlineActivationPanel(initial == null ? null : initial.getEmail()) : null;
    this.offlinePanel = new JRebelTrialOfflineActivationPanel();
    tabs.addTab("Team evaluation or license", licensePanel);
    if (trialPanel != null) {
      tabs.addTab("Individual trial", trialPanel);
    }
    tabs.addTab("Offline activation", offlinePanel);
    // Each later tab change reconfigures the primary button. The first added tab is already
    // selected, so selecting the licence page fires no change and the call at the end is still
    // needed.
    tabs.addChangeListener(e -> configurePrimaryButton());
    buttons.closeButton.configure(ActivationPanelButton.Content.CLOSE, e -> controller.onCloseClick());
    controller.configureSupportButton(buttons.secondaryButton);
    // With no trial available, asking for the trial page leaves the licence page selected.
    if (pageToOpen == Page.individualTrial) {
      switchToIndividualTrialPanel();
    } else {
      switchToTeamEvalPanel();
    }
    configurePrimaryButton();
  }

  public void switchToTeamEvalPanel() {
    tabs.setSelectedComponent(licensePanel);
  }

  public void switchToIndividualTrialPanel() {
    if (trialPanel != null) {
      tabs.setSelectedComponent(trialPanel);
    }
  }

  private void configurePrimaryButton() {
    // Pages are matched by identity; any page that is neither trial nor offline gets the licence
    // page's activation.
    if (trialPanel != null && tabs.getSelectedComponent() == trialPanel) {
      buttons.primaryButton.configure(ActivationPanelButton.Content.START_TRIAL,
          e -> controller.onButtonStartTrial_async(trialPanel, trialPanel.getFormData()));
    } else if (tabs.getSelectedComponent() == offlinePanel) {
      // The lambdas read the form on click, so edits made after the tab switch are included.
      buttons.primaryButton.configure(ActivationPanelButton.Content.ACTIVATE,
          e -> controller.onButtonActivate(offlinePanel, offlinePanel.getText()));
    } else {
      buttons.primaryButton.configure(ActivationPanelButton.Content.ACTIVATE,
          e -> controller.onButtonActivate_async(licensePanel, licensePanel.getData()));
    }
  }

  /** Shows the outcome of an activation; with a valid licence the close button changes. */
  public void setActivationLicenseStatus(LicensingStatus status) {
    String text;
    // status must not be null. A valid status wins over any failure it carries; the tracker
    // compares it with the status from before the dialog opened.
    if (status.isValid()) {
      text = "The agent is activated.";
      controller.configureCloseButtonForValidLicense(buttons.closeButton, new LicenseChangeTracker(statusBefore, status));
    } else if (status.getFailure() != null) {
      text = "Activation failed: " + status.getFailure().getErrorText();
    } else {
      text = "Activation failed.";
    }
    // The same text goes to every page, so it shows whichever tab is selected.
    licensePanel.showStatus(text);
    if (trialPanel != null) {
      trialPanel.showStatus(text);
    }
    offlinePanel.showStatus(text);
  }

  public JRebelLicenseActivationPanel getLicensePanel() {
    return licensePanel;
  }
}
