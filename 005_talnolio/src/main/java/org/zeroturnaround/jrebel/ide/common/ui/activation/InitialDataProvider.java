package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * What the licence page shows first: the licence server and e-mail used last time (shared
 * preferences, else the configured ones) and the mode the configuration prefers (preferredLicense
 * 1: licence server). A dialog opened to ask for the e-mail starts on the licence server mode.
 */
public class InitialDataProvider {

  static final String KEY_SERVER = "activation.license.server";
  static final String KEY_EMAIL = "activation.email";

  private final PreferencesWrapper preferences;
  private final JRebelConfiguration configuration;
  /**
   * False unless it is set before getInitialData is called.
   */
  private boolean emailRequestingDialog;

  public InitialDataProvider(PreferencesWrapper preferences, JRebelConfiguration configuration) {
    this.preferences = preferences;
    this.configuration = configuration;
  }

  public void setEmailRequestingDialog(boolean emailRequestingDialog) {
    this.emailRequestingDialog = emailRequestingDialog;
  }

  public JRebelLicenseActivationPanel.Data getInitialData() {
    Preferences prefs = preferences.getPrefs();
    // Shared preferences win; the configured values apply only when the key is absent.
    String server = prefs.get(KEY_SERVER, configuration.licenseServerUrl().getValue());
    String email = prefs.get(KEY_EMAIL, configuration.licenseServerEmail().getValue());
    // Any non-null server, even an empty one, selects server mode, and so does an email-requesting
    // dialog or preferredLicense 1.
    boolean serverMode = emailRequestingDialog || configuration.preferredLicense().getValue() == 1 || server != null;
    return new JRebelLicenseActivationPanel.Data(
        serverMode ? JRebelLicenseActivationPanel.Mode.LICENSE_SERVER : JRebelLicenseActivationPanel.Mode.ACTIVATION_CODE,
        null, null, server, email);
  }
}
