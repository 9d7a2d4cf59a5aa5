/*
 * Writes the enabled attribute on every launch configuration the launch manager knows and saves
 * each one. Enabling touches only configurations tied to a server; disabling touches all of them.
 * Load and save failures are logged and skipped, so one bad configuration does not stop the
 * others.
 */
package com.talnolio.xrebel.plugin.enablement;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.wtp.server.ServerLaunchables;
import com.talnolio.xrebel.plugin.XRebelPlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;

/**
 * Enables and disables XRebel on all the currently-available launch configurations.
 */
public final class LaunchConfigurationBulkSwitch {

  private static final Logger log = LoggerFactory.getInstance(LaunchConfigurationBulkSwitch.class);

  private LaunchConfigurationBulkSwitch() {
    //  Not meant to be an instance
  }

  public static void setEnabled(boolean enabled) {
    for (ILaunchConfiguration conf : collectAllConfs()) {
      // For example, a plain application configuration with no server is skipped when enabling but
      // still gets false when disabling.
      if (enabled && ServerLaunchables.getServer(conf) != null) {
        switchXRebelSettings(conf, true);
      }
      else if (!enabled) {
        switchXRebelSettings(conf, false);
      }
    }
  }

  private static void switchXRebelSettings(ILaunchConfiguration conf, boolean enabled) {
    try {
      // Edits go through a working copy and doSave, since a stored configuration cannot be changed
      // directly.
      ILaunchConfigurationWorkingCopy workingCopy = conf.getWorkingCopy();
      workingCopy.setAttribute(XRebelPlugin.XR_CONFIG_IS_ENABLED, enabled);
      workingCopy.doSave();
    }
    catch (CoreException e) {
      log.error("Unable to switch XRebel settings", e);
    }
  }

  private static List<ILaunchConfiguration> collectAllConfs() {
    try {
      ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
      return Arrays.asList(launchManager.getLaunchConfigurations());
    }
    catch (CoreException e) {
      log.error("Unable to obtain launch configurations", e);
    }
    // Reached only after a failure; the empty list makes setEnabled a no-op.
    return Collections.emptyList();
  }
}
