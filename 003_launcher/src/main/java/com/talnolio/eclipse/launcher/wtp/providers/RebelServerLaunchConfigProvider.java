/*
 * Builds the rebel launch configuration for a launch that belongs to a WTP server. It finds the
 * server, asks the registered providers for an adaptor, and wraps the result. A
 * launch-configuration-based adaptor is unwrapped, and its underlying config goes into a server
 * decorator; any other adaptor becomes a server-based launch config. Null means the launch has no
 * server or no provider handled it.
 */
package com.talnolio.eclipse.launcher.wtp.providers;

import com.talnolio.eclipse.launcher.launchconfig.IRebelLaunchConfig;
import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.eclipse.launcher.providers.IRebelLaunchConfigProvider;
import com.talnolio.eclipse.launcher.wtp.server.IRebelServer;
import com.talnolio.eclipse.launcher.wtp.server.LaunchConfigBasedRebelServer;
import com.talnolio.eclipse.launcher.wtp.server.ServerBasedRebelLaunchConfig;
import com.talnolio.eclipse.launcher.wtp.server.ServerLaunchables;
import com.talnolio.eclipse.launcher.wtp.server.ServerRebelLaunchConfigDecorator;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.wst.server.core.IServer;

public class RebelServerLaunchConfigProvider implements IRebelLaunchConfigProvider {
  private static final Logger log = LoggerFactory.getInstance(RebelServerLaunchConfigProvider.class);

  @Override
  public IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration config, Agent agent) {
    log.trace("RebelServerLaunchConfigProvider.createRebelLaunchConfig. config: " + config);
    IServer server = ServerLaunchables.getServer(config);
    if (server != null) {
      IRebelServer adaptor = RebelServerProviders.createRebelServer(server, agent);
      // The instanceof test must come before the null test, since a LaunchConfigBasedRebelServer
      // would otherwise take the generic server-based branch.
      if (adaptor instanceof LaunchConfigBasedRebelServer) {
        return new ServerRebelLaunchConfigDecorator(((LaunchConfigBasedRebelServer) adaptor).underlying);
      } else if (adaptor != null) {
        return new ServerBasedRebelLaunchConfig(adaptor);
      }
    }
    return null;
  }
}
