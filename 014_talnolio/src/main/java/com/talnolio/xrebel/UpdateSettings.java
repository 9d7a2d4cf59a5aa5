/*
 * Collects the values the updater reads from configuration, the running agent and the hosted
 * update checker, and derives directories, URLs and versions from them.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

@Singleton
public class UpdateSettings {
  private final RebelConfiguration config;
  private final XRebelRuntime runtime;
  private final UpdateChecker hostedConfig;
  private final SettingsManager settings;

  @Inject
  public UpdateSettings(RebelConfiguration config,
      XRebelRuntime runtime,
      UpdateChecker hostedConfig,
      SettingsManager settings) {

    this.config = config;
    this.runtime = runtime;
    this.hostedConfig = hostedConfig;
    this.settings = settings;
  }

  /**
   * @return - the latest version of the agent.
   * 
   * @throws IllegalStateException if the hosted configuration has no latest version
   */
  @Nonnull
  public Version getLatestVersion() throws IllegalStateException {
    hostedConfig.checkLatestVersion(); // make sure the latest version has been checked
    String latestVersionString = hostedConfig.getLatestVersion();
    if (latestVersionString == null) {
      throw new IllegalStateException("Could not get latest version from hosted configuration");
    }
    return new Version(latestVersionString);
  }

  /**
   * @return - URL for download.
   * 
   * @throws IllegalStateException if the latest version is unknown or the URL is malformed
   */
  @Nonnull
  public URL getDownloadUrl() throws IllegalStateException {
    Version latestVersion = getLatestVersion();    
    try {
      // The version string and ".zip" are appended directly to the configured prefix, with no
      // separator inserted between them.
      return new URL(config.autoUpdateUrl + latestVersion.toString() + ".zip");
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  @Nonnull
  public Version getCurrentVersion() {
    // Built from the running agent's version string on each call.
    return new Version(runtime.getVersion());
  }

  public boolean isUpdateAvailable() throws IllegalStateException {
    Version latestVersion = getLatestVersion();
    // True only when the current version compares below the latest; an unknown latest version
    // throws rather than returning false.
    return getCurrentVersion().compareVersions(latestVersion) < 0;
  }

  @Nonnull
  public File getTempDir() {
    // Both directories sit under the configured data directory: temp/autoupdate here, and
    // running-xrebel-agents below.
    return new File(config.dataDir, "temp/autoupdate");
  }

  public File getRunningAgentsDir() {
    return new File(config.dataDir, "running-xrebel-agents");
  }

  public String getJarPath() {
    return "xrebel/xrebel.jar";
  }

  public File getAgentHome() {
    return AgentAccess.getAgentFile();
  }

  public boolean isAutoUpdateEnabled2() {
    // Reads the stored user settings on each call, unlike isConfigAutoUpdateAllowed, which returns
    // the configuration flag.
    return settings.loadSettings().isAutoUpdateEnabled();
  }

  public boolean isConfigAutoUpdateAllowed() {
    return config.autoUpdateEnabled;
  }

  public File getAgentDataDir() {
    return config.dataDir;
  }

}
