/*
 * Entry point to the server adaptor providers contributed under EXT_ID. createRebelServer asks
 * each provider in list order and returns the first non-null adaptor. The typeIdMatches helpers
 * let providers compare a server's type id against exact ids or prefix patterns ending in *.
 */
package com.talnolio.eclipse.launcher.wtp.providers;

import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.eclipse.launcher.plugin.Hooks;
import com.talnolio.eclipse.launcher.wtp.server.IRebelServer;
import com.talnolio.eclipse.launcher.wtp.server.ServerHelper;

import java.util.List;

import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;

public class RebelServerProviders {
  public static final String EXT_ID = "com.talnolio.eclipse.launcher.wtp.providers.RebelServerProvider";

  public static IRebelServer createRebelServer(IServer server, Agent agent) {
    List<IRebelServerProvider> providers = Hooks.getHookList(IRebelServerProvider.class, EXT_ID);
    for (IRebelServerProvider provider : providers) {
      IRebelServer adaptor = provider.createRebelServer(server, agent);
      if (adaptor != null) {
        return adaptor;
      }
    }
    // Reached only when every provider declined; the server is passed to inspectserver before null
    // is returned.
    ServerHelper.inspectserver(server);
    return null;
  }

  /**
   * True as soon as any pattern matches, false for an empty array.
   */
  public static boolean typeIdMatches(IServer server, String[] typeIdPatterns) {
    for (String serverTypeId : typeIdPatterns) {
      if (typeIdMatches(server, serverTypeId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only a trailing star is special: org.eclipse.jst.* loses the star and matches
   * org.eclipse.jst.server.tomcat.90 by prefix, while a pattern without a star must equal the id
   * exactly. A server with no type or type id matches nothing.
   */
  public static boolean typeIdMatches(IServer server, String serverTypeIdPattern) {
    IServerType serverType = server.getServerType();
    if (serverType != null && serverType.getId() != null) {
      if (serverTypeIdPattern.endsWith("*")) {
        String partialId = serverTypeIdPattern.substring(0, serverTypeIdPattern.length() - 1);
        if (serverType.getId().startsWith(partialId)) {
          return true;
        }
      } else {
        if (serverType.getId().equals(serverTypeIdPattern)) {
          return true;
        }
      }
    }
    return false;
  }
}
