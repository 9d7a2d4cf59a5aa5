/*
 * Adapts a WebSphere Liberty server by keeping the agent's JVM arguments in the server's
 * jvm.options text file, found under <runtime location>/usr/servers/<server name>.
 */
package com.talnolio.eclipse.launcher.wtp.containers.wasliberty;

import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.eclipse.launcher.wtp.server.RebelServer;
import com.talnolio.eclipse.launcher.wtp.server.ServerHelper;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerAttributes;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.store.IPersistentArgStore;
import org.zeroturnaround.common.args.store.WASLibertyTextFileArgStore;

public class WASLibertyRebelServer extends RebelServer {

  public WASLibertyRebelServer(Agent agent) {
    super(agent);
  }

  /**
   * The file is found again on each call, and the working copy argument is not consulted.
   */
  @Override
  public IPersistentArgStore getArgStore(IServer server, IServerWorkingCopy workingCopy) throws CoreException {
    return new WASLibertyTextFileArgStore(getJVMOptionsFile(server));
  }

  private File getJVMOptionsFile(IServer server) {
    IPath serverPath = getServerPath(server);
    return serverPath.append("jvm.options").toFile();
  }

  /**
   * The runtime must be set, since its location anchors the path. Example: runtime at /opt/wlp and
   * server name defaultServer give /opt/wlp/usr/servers/defaultServer, and then
   * .../defaultServer/jvm.options.
   */
  private IPath getServerPath(IServer server) {
    String serverName = getServerName(server);
    IPath installLoc = server.getRuntime().getLocation();
    return installLoc.append("usr").append("servers").append(serverName);
  }

  /**
   * serverName takes precedence; SERVER_NAME is read only when serverName yields null, and null is
   * the default for both lookups.
   */
  private String getServerName(IServer server) {
    String ret = ServerHelper.getAttribute((IServerAttributes) server, "serverName", (String) null); //$NON-NLS-1$
    if (ret == null) {
      ret = ServerHelper.getAttribute((IServerAttributes) server, "SERVER_NAME", (String) null); //$NON-NLS-1$
    }
    return ret;
  }
}
