/*
 * Supplies the runtime environment from two sources: static values held by a RebelConfiguration
 * and user values kept in a PreferencesBridge. The license string and the license type are read
 * once in the constructor and then served unchanged. The other getters read the configuration's
 * fields or query the preferences on every call.
 */
package com.talnolio.xrebel.conf;

import com.talnolio.xrebel.LicenseType2;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.AgentAccess;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.io.File;

public class DefaultConfiguration implements RebelEnvironment {

  private final RebelConfiguration configuration;
  private final PreferencesBridge preferences;

  private final String license;
  private final LicenseType2 licenseInfo;

  @Inject
  public DefaultConfiguration(RebelConfiguration configuration, PreferencesBridge preferences){
    this.configuration = configuration;
    this.preferences = preferences;

    // Read once here; getIdeName returns this value as it stands.
    this.license = configuration.propertyReader.getString("xrebel.license");

    // The xrebel.preferred.license property takes priority; only when it is null is the stored
    // "preferred.license" preference used, and whatever results, null included, goes to
    // LicenseType2.fromValue.
    String preferredLicense = configuration.propertyReader.getString("xrebel.preferred.license");
    if (preferredLicense == null) {
      preferredLicense = preferences.getString("preferred.license");
    }
    this.licenseInfo = LicenseType2.fromValue(preferredLicense);
  }

  @Override
  public String getIdeName() {
    return license;
  }

  @Override
  public File getDataDir() {
    return AgentAccess.getAgentDirectory();
  }

  @Override
  public File getLogDir() {
    return configuration.workDir;
  }

  @Override
  public File getCacheDir() {
    return configuration.workDir;
  }

  @Override
  public String getBaseUrl() {
    return configuration.baseUrl;
  }

  @Override
  public LicenseType2 getLicense() {
    return licenseInfo;
  }

  @Override
  public PreferencesBridge getPreferences() {
    return preferences;
  }

  @Override
  public String getUserName() {
    return preferences.getString("licServerLicenseInfo");
  }

  @Override
  public boolean isEnabled() {
    // Only the exact string "true" counts; null, "TRUE" or any other stored value gives false.
    return "true".equals(preferences.getString("installed"));
  }

  @Override
  public boolean isDebug() {
    return configuration.debug;
  }

  @Override
  public int getPort() {
    return configuration.port;
  }

  @Override
  public String getUrl(boolean secure) {
    return secure ? configuration.secureUrl : configuration.url;
  }
}
