/*
 * Builds the argument store for a WAS server by locating its server.xml and wrapping that file in
 * a WebSphereXmlArgStore. getArgStore calls the overridable getServerXmlPath, which adapts the
 * IServer to AbstractWASServer and reads its install path, profile and base server name.
 * WebsphereUtil then discovers the cell and node directories under the profile. A CoreException
 * while reading the server is logged and becomes a null path, which getArgStore reports as a
 * CoreException of its own.
 */
package com.talnolio.eclipse.launcher.wtp.containers.websphere;

import com.ibm.ws.ast.st.common.core.internal.AbstractWASServer;
import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.eclipse.launcher.wtp.server.RebelServer;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.store.IPersistentArgStore;
import org.zeroturnaround.common.args.store.WebSphereXmlArgStore;

public class WASRebelServer extends RebelServer {

  public WASRebelServer(Agent agent) {
    super(agent);
  }

  private static final Logger log = LoggerFactory.getInstance(WASRebelServer.class);

  @Override
  public IPersistentArgStore getArgStore(IServer server, IServerWorkingCopy workingCopy) throws CoreException {
    log.trace("WASRebelServer.getArgStore. server: " + server + " workingCopy: " + workingCopy);
    // A null server.xml path from getServerXmlPath is reported as a CoreException.
    String serverXmlPath = getServerXmlPath(server);
    if (serverXmlPath == null) {
      throw new CoreException(new Status(IStatus.ERROR, WASRebelServer.class.getName(),
          "Could not locate server.xml for server: " + server));
    }
    return new WebSphereXmlArgStore(new File(serverXmlPath));
  }

  /**
   * True only when the runtime type id is one of the two listed v60 ids; any other id, including
   * other versions, gives false.
   */
  public boolean isWebsphere60(IServer server) {
    return "com.ibm.ws.ast.st.runtime.v60".equals(server.getRuntime().getRuntimeType().getId())
        || "com.genuitec.blue.websphere.server.v60".equals(server.getRuntime().getRuntimeType().getId());
  }

  protected String getServerXmlPath(IServer server) throws CoreException {
    try {
      AbstractWASServer wasServer = getWASServer(server);
      log.trace("WebsphereUtil.getServerXmlPath. server: " + wasServer);
      String installPath = wasServer.getWebSphereInstallPath();
      log.trace("[jrebel WAS integration] server install path: " + installPath);

      // Only "%20" sequences are decoded, each to a space, so "C:/IBM%20WAS" becomes "C:/IBM WAS";
      // any other escape is left as it is.
      if (installPath != null && installPath.contains("%20")) {
        installPath = installPath.replace("%20", " ");
        log.trace("[jrebel WAS integration] server install path cleaned: " + installPath);
      }
      String profileName = wasServer.getProfileName();
      String baseServerName = wasServer.getBaseServerName();

      log.info(" -- server params are: { installPath=" + installPath + " profileName=" + profileName + " baseServerName="
               + baseServerName + "}");

      String profilePath = WebsphereUtil.getProfilePath(installPath, profileName);
      // This two-argument overload finds the cell and node by scanning the profile's config
      // directories, and it returns null when no qualifying cell and node are found.
      return WebsphereUtil.getServerXmlPath(profilePath, baseServerName);

    } catch (CoreException e) {
      log.error(e);
      return null;
    }
  }

  private static AbstractWASServer getWASServer(IServer server) throws CoreException {
    // The adapter is cast directly, so the server must adapt to AbstractWASServer for the later
    // calls to work.
    Object adapter = server.loadAdapter(AbstractWASServer.class, new NullProgressMonitor());
    AbstractWASServer wasServer = (AbstractWASServer)adapter;
    log.info(" -- wasServer is : " + wasServer.toString());
    return wasServer;
  }

}
