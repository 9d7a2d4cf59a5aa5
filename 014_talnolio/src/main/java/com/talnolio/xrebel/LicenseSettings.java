/*
 * Read access to licensing configuration: license key and preferred license type, agent
 * directories, preferences, install and enable flags, server port and product web addresses.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.io.File;

public interface LicenseSettings {

  String getLicenseKey();

  File getDataDir();

  File getWorkDir();

  File getLogDir();

  String getProductName();

  LicenseType2 getLicense();

  PreferencesBridge getPreferences();

  String getServerLicenseInfo();

  boolean isInstalled();

  boolean isEnabled();

  int getServerPort();

  String getBuyUrl();

  String getActivateUrl();

  String getSupportUrl();

  String getDownloadUrl();

  String getDocsUrl();

}
