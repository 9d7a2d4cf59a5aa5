/*
 * Adapts a server adaptor to the launch-configuration interface. Each call looks up the IServer
 * named by the configuration's server-id attribute via ServerLaunchables and forwards the call to
 * the adaptor. getArgStore wraps the adaptor's store with LaunchConfigArgStore.fake, and
 * setEnabled works on a server working copy that it saves itself. Property calls are no-ops. This
 * is the reverse of LaunchConfigBasedRebelServer, which goes from a server to its configuration.
 */
package com.talnolio.eclipse.launcher.wtp.server;

import com.talnolio.eclipse.launcher.launchconfig.IRebelLaunchConfig;
import com.talnolio.eclipse.launcher.launchconfig.LaunchConfigArgStore;
import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.store.IPersistentArgStore;
import org.zeroturnaround.common.args.store.ITransientArgStore;

/**
 * A {@link IRebelLaunchConfig} that exposes a {@link IRebelServer} through the
 * {@link IServer} referenced by a launch configuration.
 */
public class ServerBasedRebelLaunchConfig implements IRebelLaunchConfig {
  private static final Logger log = LoggerFactory.getInstance(ServerBasedRebelLaunchConfig.class);

  private final IRebelServer adaptor;

  public ServerBasedRebelLaunchConfig(IRebelServer adaptor) {
    log.info("ServerBasedRebelLaunchConfig.ServerBasedRebelLaunchConfig. adaptor: " + adaptor);
    this.adaptor = adaptor;
  }

  @Override
  public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
    // The cast requires the adaptor's store to be an IPersistentArgStore, as RebelServer's
    // abstract getArgStore declares.
    return LaunchConfigArgStore.fake(
        (IPersistentArgStore)adaptor.getArgStore(getServer(config), null),
        workingCopy);
  }

  @Override
  public boolean isEnabled(ILaunchConfiguration config) {
    return adaptor.isEnabled(getServer(config));
  }

  @Override
  public void setEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    // The server working copy is saved with force set and no progress monitor once the adaptor has
    // applied its change, because RebelServer.setEnabled does not save.
    IServerWorkingCopy wc = getServerWorkingCopy(workingCopy);
    adaptor.setEnabled(wc, enable);
    wc.save(true, null);
  }

  @Override
  public void addProperty(ILaunchConfigurationWorkingCopy workingCopy, String name, String value) throws CoreException {
    // Intentionally Blank
  }

  @Override
  public void removeProperty(ILaunchConfigurationWorkingCopy workingCopy, String name) throws CoreException {
    // Intentionally Blank
  }

  @Override
  public String getProperty(ILaunchConfiguration launchable, String name) throws CoreException {
    // Intentionally Blank
    return null;
  }

  private IServer getServer(ILaunchConfiguration config) {
    return ServerLaunchables.getServer(config);
  }

  private IServerWorkingCopy getServerWorkingCopy(ILaunchConfiguration config) {
    IServer server = getServer(config);
    // A server that already is a working copy is reused so pending edits on it are kept; otherwise
    // a fresh working copy is created.
    if (server.isWorkingCopy()) {
      return (IServerWorkingCopy)server;
    } else {
      return server.createWorkingCopy();
    }
  }
}
