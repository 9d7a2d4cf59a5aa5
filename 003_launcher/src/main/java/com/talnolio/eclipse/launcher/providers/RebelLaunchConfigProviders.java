/*
 * Asks every provider registered under EXT_ID, in the order Hooks returns them, to handle a launch
 * configuration and returns the first non-null handler. Null means no provider accepted it, which
 * includes the case where none are registered.
 */
package com.talnolio.eclipse.launcher.providers;

import com.talnolio.eclipse.launcher.launchconfig.IRebelLaunchConfig;
import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.eclipse.launcher.plugin.Hooks;

import java.util.List;

import org.eclipse.debug.core.ILaunchConfiguration;

public class RebelLaunchConfigProviders {

  public static final String EXT_ID = "com.talnolio.eclipse.launcher.providers.LaunchConfigurationProvider";

  public static IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration config,
      Agent agent) {
    List<IRebelLaunchConfigProvider> providers = Hooks.getHookList(
        IRebelLaunchConfigProvider.class, EXT_ID);
    for (IRebelLaunchConfigProvider adapter : providers) {
      IRebelLaunchConfig rebelConfig = adapter.createRebelLaunchConfig(config, agent);
      if (rebelConfig != null) {
        return rebelConfig;
      }
    }
    return null;
  }

}
