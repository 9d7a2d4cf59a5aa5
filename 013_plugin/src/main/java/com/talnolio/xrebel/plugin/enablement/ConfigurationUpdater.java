/*
 * Makes a launch configuration's agent arguments match its enabled attribute, using an adaptor
 * from the launcher library. If no adaptor can be made, applyXRSettings marks the configuration
 * with the delayed-apply attribute. A later applyIfNeeded call clears that mark and tries again.
 */
package com.talnolio.xrebel.plugin.enablement;

import com.talnolio.eclipse.launcher.launchconfig.IRebelLaunchConfig;
import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.providers.RebelLaunchConfigProviders;
import com.talnolio.xrebel.plugin.XRebelPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class ConfigurationUpdater {

  private static final Logger log = LoggerFactory.getInstance(ConfigurationUpdater.class);

  public static void applyXRSettings(ILaunchConfigurationWorkingCopy conf) {
    try {
      boolean isEnabled = conf.getAttribute(XRebelPlugin.XR_CONFIG_IS_ENABLED, false);
      IRebelLaunchConfig adaptor = RebelLaunchConfigProviders.createRebelLaunchConfig(conf, XRebelPlugin.getDefault().getAgent());
      if (adaptor == null) {
        // No adaptor available yet, let the next submitter/applier deal with it
        conf.setAttribute(XRebelPlugin.XR_CONFIG_DELAYED_APPLY, true);
        return;
      }

      // setEnabled runs only on a mismatch. For example, if the attribute is true and the adaptor
      // already reports the agent as enabled, the working copy is left untouched.
      if (adaptor.isEnabled(conf) != isEnabled) {
        adaptor.setEnabled(conf, isEnabled);
      }
    }
    catch (CoreException e) {
      log.error("Failed to apply XRebel configuration modifications", e);
    }
  }
  public static boolean applyIfNeeded(ILaunchConfigurationWorkingCopy config) {
    try {
      boolean shouldApply = config.getAttribute(XRebelPlugin.XR_CONFIG_DELAYED_APPLY, false);
      if (!shouldApply) return false;
      
      // The mark is cleared before the retry; if no adaptor is found again, applyXRSettings sets
      // it back. The method returns true whenever the mark was present, whether or not the retry
      // found an adaptor.
      config.removeAttribute(XRebelPlugin.XR_CONFIG_DELAYED_APPLY);
      applyXRSettings(config);
      return true;
    }
    catch (CoreException e) {
      log.error("Failed to apply XRebel configuration modifications", e);
      return false;
    }
  }
}
