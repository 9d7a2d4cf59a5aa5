/*
 * Records in preferences whether the workspace has been initialized, and exposes whether this
 * construction was the first. Clearing the flag on uninstall makes a later reinstall see the
 * workspace as new again.
 */
package com.talnolio.xrebel.plugin.lifecycle;

import com.talnolio.xrebel.plugin.PreferencesHelper;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class WorkspaceInfo {

  private static final String PREFS_WORKSPACE_INITIALIZED = "workspace_initialized";
  
  private final PreferencesHelper prefs;

  public final boolean isNew;

  
  public WorkspaceInfo(IEclipsePreferences eclipsePrefs) {
    prefs = new PreferencesHelper(eclipsePrefs);

    isNew = !prefs.hasFlag(PREFS_WORKSPACE_INITIALIZED);
    prefs.setFlag(PREFS_WORKSPACE_INITIALIZED);    
  }
  
  public void setUninstalled() {
    prefs.removeFlag(PREFS_WORKSPACE_INITIALIZED);
  }
}
