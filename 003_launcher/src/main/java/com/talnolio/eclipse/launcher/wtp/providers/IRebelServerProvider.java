package com.talnolio.eclipse.launcher.wtp.providers;

import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.eclipse.launcher.wtp.server.IRebelServer;

import org.eclipse.wst.server.core.IServer;

/**
 * Extension point for supplying server adaptors; providers are asked in turn until one returns
 * non-null.
 */
public interface IRebelServerProvider {

  /**
   * @param server
   *          the server to create the rebel server adaptor for
   * @param agent
   *          the JRebel agent to use
   * @return the rebel server adaptor, or <code>null</code> if this provider doesn't want to handle it
   */
  public IRebelServer createRebelServer(IServer server, Agent agent);
}
