/*
 * Static helpers that connect launch configurations to WTP servers. They find the server a
 * configuration names, tell whether a launch stops a server, and bind a server to an adaptor.
 */
package com.talnolio.eclipse.launcher.wtp.server;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;

public class ServerLaunchables {
    private static final Logger log = LoggerFactory.getInstance(ServerBasedRebelLaunchConfig.class);
    private static final String ATTR_SERVER_ID = "server-id";
    private static final String ATTR_STOP_SERVER = "stop-server";
    private static final String ATTR_JBDS_LAUNCHING_TYPE = "org.eclipse.jdt.launching.MAIN_TYPE";

    public static IServer getServer(ILaunchConfiguration config) {
        String serverId;

        try {
            serverId = config.getAttribute(ATTR_SERVER_ID, (String)null);
            // A missing server-id attribute yields null without any lookup, and
            // ServerCore.findServer returns null for an unknown id. Read failures are logged and
            // also give null.
            return serverId != null ? ServerCore.findServer(serverId) : null;
        } catch (CoreException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Verifies if launch is for stopping the server.
     */
    public static boolean isStopServerLaunch(ILaunchConfiguration configuration) {
        try {
            // A launch counts as stopping a server if its stop-server attribute is exactly "true"
            // or its main-type attribute equals org.jboss.Shutdown. A read error counts as not
            // stopping.
            if ("true".equals(configuration.getAttribute(ATTR_STOP_SERVER, (String)null))
                || "org.jboss.Shutdown".equals(configuration.getAttribute(ATTR_JBDS_LAUNCHING_TYPE, (String)null))) {
                return true;
            }
        } catch (CoreException e) {
            return false;
        }
        return false;
    }
    
    public static BoundRebelServer bind(IServer server, IRebelServer adaptor) {
        return new BoundRebelServer(server, adaptor);
    }
}
