/*
 * Supplies license settings from the agent configuration, stored preferences and the runtime, as a
 * Guice singleton. The license key and preferred license type are fixed at construction. Installed
 * state, server license info and the buy and activate URLs are read again on each call, so later
 * preference changes show up only there.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.io.File;

@Singleton
public class RebelLicenseSettings implements LicenseSettings {

  private final RebelConfiguration configuration;
  private final PreferencesBridge preferences;
  private final String licenseKey;
  private final LicenseType2 license;
  private final XRebelRuntime runtime;

  @Inject
  public RebelLicenseSettings(RebelConfiguration configuration,
                              PreferencesBridge preferences,
                              XRebelRuntime runtime) {
    this.configuration = configuration;
    this.preferences = preferences;
    this.runtime = runtime;
    this.licenseKey = configuration.properties.getProperty("xrebel.license");
    // The xrebel.preferred.license property, when set, overrides the stored preferred.license
    // preference. The chosen value, possibly null, goes to LicenseType2.fromValue.
    String preferredLicense = configuration.properties.getProperty("xrebel.preferred.license");
    if (preferredLicense == null) {
      preferredLicense = preferences.getString("preferred.license");
    }
    this.license = LicenseType2.fromValue(preferredLicense);
  }

  @Override
  public String getLicenseKey() {
    return licenseKey;
  }

  @Override
  public File getDataDir() {
    return AgentAccess.getAgentDirectory();
  }

  @Override
  public File getWorkDir() {
    return configuration.workDir;
  }

  @Override
  public File getLogDir() {
    // Logs share the work directory; there is no separate log directory setting.
    return configuration.workDir;
  }

  @Override
  public String getProductName() {
    return configuration.productName;
  }

  @Override
  public LicenseType2 getLicense() {
    return license;
  }

  @Override
  public PreferencesBridge getPreferences() {
    return preferences;
  }

  @Override
  public String getServerLicenseInfo() {
    return preferences.getString("licServerLicenseInfo");
  }

  @Override
  public boolean isInstalled() {
    // Only the exact string "true" counts as installed; null or any other value means not
    // installed.
    return "true".equals(preferences.getString("installed"));
  }

  @Override
  public boolean isEnabled() {
    return configuration.enabled;
  }

  @Override
  public int getServerPort() {
    return configuration.serverPort;
  }

  @Override
  public String getBuyUrl() {
    // runtime.useAlternativeUrls() is asked on every call, and when it is true the alternative URL
    // is returned.
    return runtime.useAlternativeUrls() ? configuration.alternativeBuyUrl : configuration.buyUrl;
  }

  @Override
  public String getActivateUrl() {
    return runtime.useAlternativeUrls() ? configuration.alternativeActivateUrl : configuration.activateUrl;
  }

  @Override
  public String getSupportUrl() {
    return configuration.supportUrl;
  }

  @Override
  public String getDownloadUrl() {
    return configuration.downloadUrl;
  }

  @Override
  public String getDocsUrl() {
    return configuration.docsUrl;
  }

}
