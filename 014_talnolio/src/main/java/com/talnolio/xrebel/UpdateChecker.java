package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

/**
 * Asks the hosted configuration of the backend (xrebel.hosted_config.url) for the newest agent
 * version and where it is downloaded from.
 */
@Singleton
public class UpdateChecker {

  private final BackendUrlProvider hostedConfig;

  @Inject
  public UpdateChecker(BackendUrlProvider hostedConfig) {
    this.hostedConfig = hostedConfig;
  }

  /**
   * Starts fetching the hosted configuration in the background.
   */
  public void start() {
    // Returns without waiting. The version getters stay null until the fetch completes.
    hostedConfig.refresh();
  }

  /**
   * Fetches the hosted configuration now, so the latest version is known when this returns (unless
   * the backend cannot be reached).
   */
  public void checkLatestVersion() {
    hostedConfig.reloadConfig();
  }

  /**
   * The newest version (its specification version), or null while unknown.
   */
  public String getLatestVersion() {
    return hostedConfig.getLatestSpecificationVersion();
  }

  /**
   * The build of the newest version (its implementation version), or null while unknown.
   */
  public String getLatestBuildTime() {
    return hostedConfig.getLatestImplementationVersion();
  }

  /**
   * Comes from the same hosted configuration as the version, so it is known only after a fetch.
   */
  public String getLatestVersionDownloadUrl() {
    return hostedConfig.getLatestVersionDownloadUrl();
  }

  /**
   * Until the hosted configuration has been loaded, the latest-version getters have nothing to
   * give.
   */
  public boolean isHostedSettingsLoaded() {
    return hostedConfig.isHostedConfigLoaded();
  }

  /**
   * Whether the result of the previous download is checked before an update counts as pending.
   */
  public boolean isPrefsCheckEnabled() {
    // Always true, so the previous download's result is always checked.
    return true;
  }
}
