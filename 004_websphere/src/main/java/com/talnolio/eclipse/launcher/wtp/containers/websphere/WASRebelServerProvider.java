/*
 * Picks the server wrapper to build from the server's type id, matched against pattern lists
 * through RebelServerProviders.typeIdMatches. Only ids matching the first list yield a
 * WASRebelServer. Every other server, including those matched by the second list, gets null.
 */
package com.talnolio.eclipse.launcher.wtp.containers.websphere;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.eclipse.launcher.wtp.providers.IRebelServerProvider;
import com.talnolio.eclipse.launcher.wtp.providers.RebelServerProviders;
import com.talnolio.eclipse.launcher.wtp.server.IRebelServer;

import org.eclipse.wst.server.core.IServer;

public class WASRebelServerProvider implements IRebelServerProvider {
  private static final Logger log = LoggerFactory.getInstance(WASRebelServerProvider.class);
  /**
   * Each entry is a type-id pattern passed to typeIdMatches.
   */
  private static final String[] WEBSPHERE_ADAPTOR_SERVER_IDS = { "com.ibm.ws.ast.st.*" };

  private static final String[] MYECLIPSE_WEBSPHERE_ADAPTOR_SERVER_IDS = { "com.genuitec.blue.websphere.server.*",
                                                                           "com.genuitec.blue.websphere.portal.server.*" };

  public IRebelServer createRebelServer(IServer server, Agent agent) {
    log.trace("WASRebelServerProvider.createRebelServer. server: " + server);
    if (RebelServerProviders.typeIdMatches(server, WEBSPHERE_ADAPTOR_SERVER_IDS)) {
      return new WASRebelServer(agent);
    }
    // A match on the second list returns null explicitly, which is the same result as the
    // fall-through below.
    if (RebelServerProviders.typeIdMatches(server, MYECLIPSE_WEBSPHERE_ADAPTOR_SERVER_IDS)) {
      // MyEclipse WebSphere servers are not supported
      return null;
    }
    return null;
  }

}
