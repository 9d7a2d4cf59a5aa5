/*
 * Reacts to launch configuration events while the plugin is installed. A newly added server
 * configuration gets the enabled attribute set to true, its agent settings applied, and is saved.
 * A changed working copy has its settings re-applied from its own enabled attribute, without
 * saving.
 */
package com.talnolio.xrebel.plugin.enablement;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.wtp.server.ServerLaunchables;
import com.talnolio.xrebel.plugin.XRebelPlugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationListener;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class ConfigurationChangeListener implements ILaunchConfigurationListener {

  private static final Logger log = LoggerFactory.getInstance(ConfigurationChangeListener.class);

  // Working copies currently being updated, guards against re-entrant change events
  private static final Set<ILaunchConfiguration> addInProgress = Collections.synchronizedSet(new HashSet<ILaunchConfiguration>());

  @Override
  public void launchConfigurationAdded(ILaunchConfiguration conf) {
    if (!XRebelPlugin.getDefault().isInstalled()) return;

    try {
      if (ServerLaunchables.getServer(conf) == null) return; // only server launch configurations

      // Stored launch configurations are read-only in Eclipse, so the edits go through a working
      // copy and doSave writes them back.
      ILaunchConfigurationWorkingCopy work = conf.getWorkingCopy();
      work.setAttribute(XRebelPlugin.XR_CONFIG_IS_ENABLED, true);
      ConfigurationUpdater.applyXRSettings(work);
      work.doSave();
    }
    catch (CoreException e) {
      log.error("Failed to enable XRebel for conf " + conf.getName(), e);
    }
  }

  @Override
  public void launchConfigurationChanged(ILaunchConfiguration conf) {
    if (!XRebelPlugin.getDefault().isInstalled()) return;

    // Only working copies are handled, because applyXRSettings edits the configuration in place
    // and this path does not save; the owner of the working copy saves it.
    if (!conf.isWorkingCopy()) return;
    ILaunchConfigurationWorkingCopy work = (ILaunchConfigurationWorkingCopy)conf;

    // Check if the caller is the update event itself, don't cycle ;)
    if (!addInProgress.add(work)) return;

    ConfigurationUpdater.applyXRSettings(work);

    // Released afterwards so later edits to the same working copy are handled again.
    addInProgress.remove(work);
  }

  @Override
  public void launchConfigurationRemoved(ILaunchConfiguration configuration) {
  }
}
