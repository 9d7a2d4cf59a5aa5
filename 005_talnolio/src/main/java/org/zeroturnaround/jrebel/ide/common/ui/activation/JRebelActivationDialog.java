package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;

/**
 * The activation dialog shared by the IDE plug-ins; the IDE's controller does what its buttons ask.
 */
public interface JRebelActivationDialog {

  /**
   * The dialog's button callbacks; each gets the page whose button was pressed.
   */
  interface Controller {
    /** Registers an individual trial (runs in the background). */
    void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel source, TrialRegistrationFormData formData);

    /** Activates the offline trial / activation code the user pasted. */
    void onButtonActivate(JRebelTrialOfflineActivationPanel panel, String text);

    /** Activates what the licence panel holds (code, file or licence server; runs in the background). */
    void onButtonActivate_async(JRebelLicenseActivationPanel panel, JRebelLicenseActivationPanel.Data data);

    JRebelLicenseActivationPanel.Data getInitialData();

    void onCloseClick();

    void configureCloseButtonForValidLicense(ActivationPanelButton closeButton, LicenseChangeTracker tracker);

    void configureSupportButton(ActivationPanelButton button);

    void configureResendEmailButton(ActivationPanelButton button);
  }
}
