package com.talnolio.xrebel.conf;

import com.talnolio.xrebel.LicenseType2;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.io.File;

/**
 * The configuration and stored preferences the licensing code reads (implemented by
 * DefaultConfiguration).
 */
public interface RebelEnvironment {

  String getIdeName();

  File getDataDir();

  File getLogDir();

  File getCacheDir();

  String getBaseUrl();

  LicenseType2 getLicense();

  PreferencesBridge getPreferences();

  String getUserName();

  boolean isEnabled();

  boolean isDebug();

  int getPort();

  String getUrl(boolean secure);
}
