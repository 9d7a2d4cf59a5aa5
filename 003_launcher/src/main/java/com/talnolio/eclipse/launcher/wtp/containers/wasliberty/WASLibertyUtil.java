/*
 * Static helpers that find a Liberty server's directory, <runtime location>/usr/servers/<name>,
 * and the jvm.options file inside it. The name comes from the serverName attribute, or from
 * SERVER_NAME when that is missing, which is the same lookup WASLibertyRebelServer performs.
 */
package com.talnolio.eclipse.launcher.wtp.containers.wasliberty;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.wtp.server.ServerHelper;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerAttributes;

public class WASLibertyUtil {
  private static final Logger log = LoggerFactory.getInstance(WASLibertyUtil.class);

  private static final String JVM_OPTIONS_FILE = "jvm.options";

  private static final String ATTR_SERVER_NAME = "serverName";

  /**
   * Fallback key, read only when serverName is absent.
   */
  private static final String ATTR_SERVER_NAME_MYECLIPSE = "SERVER_NAME";

  /**
   * getRuntime() must not return null, because its location starts the path; the result is logged
   * at trace level.
   */
  public static IPath getServerPath(IServer server) {
    String serverName = getServerName(server);

    IPath installLoc = server.getRuntime().getLocation();
    IPath path = installLoc.append("usr").append("servers").append(serverName);
    
    log.trace("getServerPath. path: " + path);
    
    return path;
  }

  /**
   * For server defaultServer under /opt/wlp this gives
   * /opt/wlp/usr/servers/defaultServer/jvm.options.
   */
  public static File getJVMOptionsFile(IServer server) {
    IPath serverPath = getServerPath(server);
    return serverPath.append(JVM_OPTIONS_FILE).toFile();
  }
  
  private static String getServerName(IServer server) {
    String ret = ServerHelper.getAttribute((IServerAttributes) server, ATTR_SERVER_NAME, (String) null);
    if (ret == null) {
      ret = ServerHelper.getAttribute((IServerAttributes) server, ATTR_SERVER_NAME_MYECLIPSE, (String) null);
    }
    return ret;
  }
}
