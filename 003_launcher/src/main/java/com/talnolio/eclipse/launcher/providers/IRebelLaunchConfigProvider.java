package com.talnolio.eclipse.launcher.providers;

import com.talnolio.eclipse.launcher.launchconfig.IRebelLaunchConfig;
import com.talnolio.eclipse.launcher.plugin.Agent;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * A plugin interface for contributing support for given launch configurations
 * not covered by the defaults built in. <br/>
 * Implementations will be called in order to process a given launch
 * configuration until one of them succeeds. Implementors should examine the
 * configuration and determine if they can handle it.
 */
public interface IRebelLaunchConfigProvider {

  /**
   * Create a launch configuration for this launch config.
   * 
   * @param config
   *          an Eclipse launch configuration
   * @param agent
   *          the JRebel Agent Eclipse plugin
   * @return the RebelLaunchConfig handler for this launch config, or null
   *         if it does not match
   */
  public IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration config, Agent agent);

}
