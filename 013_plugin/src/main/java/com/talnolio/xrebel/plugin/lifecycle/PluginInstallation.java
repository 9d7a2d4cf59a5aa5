/*
 * Tracks whether the plugin is newly installed and its installation ID, both kept in the given
 * Eclipse preferences. Construction reads the installed flag, resolves the ID, then sets the flag;
 * setUninstalled clears the flag so the next construction counts as a new install.
 */
package com.talnolio.xrebel.plugin.lifecycle;

import com.talnolio.xrebel.plugin.PreferencesHelper;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class PluginInstallation {

  private static final String PREFS_PLUGIN_INSTALLED = "plugin_installed";

  private final PreferencesHelper prefs;

  public final boolean isNewInstall;

  public final String installationId;

  /**
   * Volatile so that a call to setUninstalled on one thread is seen by readers of isInstalled on
   * another.
   */
  private volatile boolean isInstalled = true;


  public PluginInstallation(IEclipsePreferences eclipsePrefs) {
    prefs = new PreferencesHelper(eclipsePrefs);

    // The flag is checked before it is set, so only the first construction after the flag is
    // absent sees true.
    isNewInstall = !prefs.hasFlag(PREFS_PLUGIN_INSTALLED);
    installationId = InstallIdResolver.getOrCreate(prefs);

    prefs.setFlag(PREFS_PLUGIN_INSTALLED);
  }

  public boolean isInstalled() {
    return isInstalled;
  }

  public void setUninstalled() {
    isInstalled = false;
    
    prefs.removeFlag(PREFS_PLUGIN_INSTALLED);
  }

}
