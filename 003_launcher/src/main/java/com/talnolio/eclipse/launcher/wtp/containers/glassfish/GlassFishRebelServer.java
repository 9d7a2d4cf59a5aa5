/*
 * Adapts a GlassFish server to the RebelServer base class by pointing its persistent argument
 * store at the domain's config/domain.xml file, whose location GlassfishUtil works out from the
 * server's attributes.
 */
package com.talnolio.eclipse.launcher.wtp.containers.glassfish;

import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.eclipse.launcher.wtp.server.RebelServer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.store.GlassFishXmlArgStore;
import org.zeroturnaround.common.args.store.IPersistentArgStore;

public class GlassFishRebelServer extends RebelServer {

  public GlassFishRebelServer(Agent agent) {
    super(agent);
  }

  public ILaunchConfiguration contextLaunchConfig = null;

  /**
   * A new store is built on each call, so the domain.xml path is worked out again each time from
   * the current server attributes; the working copy argument is not consulted.
   */
  @Override
  public IPersistentArgStore getArgStore(IServer server, IServerWorkingCopy workingCopy) throws CoreException {
    return new GlassFishXmlArgStore(GlassfishUtil.getDomainXmlFile(server));
  }
}
