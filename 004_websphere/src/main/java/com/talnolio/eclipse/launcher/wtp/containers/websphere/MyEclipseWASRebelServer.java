/*
 * Locates server.xml for a server whose cell and node names are fixed at construction, rather than
 * found on disk as the parent class does. getServerXmlPath gets the install directory from the
 * runtime location or a server attribute, and finds the profile directory through WebsphereUtil.
 * It then joins profile, cell, node and server name into the config path.
 */
package com.talnolio.eclipse.launcher.wtp.containers.websphere;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.eclipse.launcher.wtp.server.ServerHelper;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IServer;

public class MyEclipseWASRebelServer extends WASRebelServer {

  private static final Logger log = LoggerFactory.getInstance(MyEclipseWASRebelServer.class);
  /**
   * Cell and node names are used verbatim as path segments under config/cells, and neither is
   * checked against the disk.
   */
  private final String cellName;
  private final String nodeName;

  public MyEclipseWASRebelServer(Agent agent, String cellName, String nodeName) {
    super(agent);
    log.info("MyEclipseWASRebelServer.MyEclipseWASRebelServer. cellName: " + cellName + " nodeName: " + nodeName);
    this.cellName = cellName;
    this.nodeName = nodeName;
  }

  @Override
  protected String getServerXmlPath(IServer server) {
    log.info("MyEclipseWASRebelServer.getServerXmlPath. server: " + server);
    String serverLocation = getServerInstallationPath(server);
    // A missing profile-name or server-name attribute falls back to the literal "unknown", which
    // then goes into the lookup as a name rather than raising an error.
    String profileName = ServerHelper.getAttribute(server, "profile-name", "unknown");
    String profilePath = WebsphereUtil.getProfilePath(serverLocation, profileName);
    log.info("Found profile from: " + profilePath);
    String serverName = ServerHelper.getAttribute(server, "server-name", "unknown");
    log.info("Using server with name: " + serverName);
    String serverXmlPath = WebsphereUtil.getServerXmlPath(profilePath, cellName, nodeName, serverName);
    log.info("Using server.xml: " + serverXmlPath);
    return serverXmlPath;
  }

  private static String getServerInstallationPath(IServer server) {
    IPath loc = server.getRuntime().getLocation();
    // The runtime location takes precedence. Only when it is null is the server-location attribute
    // read, and with neither present the server is inspected before a RuntimeException ends the
    // lookup.
    if (loc == null) {
      String serverLocAttr = ServerHelper.getAttribute(server, "server-location", (String) null);
      if (serverLocAttr == null) {
        ServerHelper.inspectserver(server);
        throw new RuntimeException("Cannot determine server location.");
      } else {
        return serverLocAttr;
      }
    } else {
      return loc.toOSString();
    }
  }
}
