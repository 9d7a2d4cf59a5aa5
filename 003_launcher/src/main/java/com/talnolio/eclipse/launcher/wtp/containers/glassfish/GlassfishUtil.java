/*
 * Static helpers that find a GlassFish domain's config/domain.xml and write the agent's JVM
 * argument additions or removals into it. commitChangesToFileSystem reads the per-agent enable
 * flag from the launch configuration, uses setEnabled to choose additions or removals, and applies
 * them through a GlassFishXmlArgStore built on the file it finds. The domain directory comes from
 * several attribute layouts tried in a fixed order, with server-location/domains/<name> as the
 * last resort. Launch configurations without a server-id attribute are skipped. The private
 * constructor plus the abstract modifier keep the class from being instantiated.
 */
package com.talnolio.eclipse.launcher.wtp.containers.glassfish;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.eclipse.launcher.wtp.server.ServerHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.Server;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.GlassFishXmlArgStore;

public abstract class GlassfishUtil {
  private static final Logger log = LoggerFactory.getInstance(GlassfishUtil.class);

  /**
   * Keys looked up in the server's generic instance properties map, which is checked before the
   * plain server attributes.
   */
  private static final String DOMAIN_PATH = "sunappserver.domainpath"; //$NON-NLS-1$
  private static final String DOMAIN_DIR = "sunappserver.domaindir"; //$NON-NLS-1$
  private static final String DOMAIN_NAME = "sunappserver.domainname"; //$NON-NLS-1$

  /**
   * The same three parts stored as plain server attributes, read only when the property map has no
   * usable entry.
   */
  private static final String DOMAIN_PATH_LUNA = "glassfish.domainpath"; //$NON-NLS-1$
  private static final String DOMAIN_DIR_LUNA = "glassfish.domaindir"; //$NON-NLS-1$
  private static final String DOMAIN_NAME_LUNA = "glassfish.domainname"; //$NON-NLS-1$

  /**
   * Domain name attribute used only by the final fallback, under server-location/domains.
   */
  private static final String DOMAIN_NAME_MYECLIPSE = "SUN_DOMAIN_NAME"; //$NON-NLS-1$

  private GlassfishUtil() {
  }

  /**
   * Only selects and changes no state: it returns the agent's JVM argument additions when enable
   * is true and its removals otherwise, and the config argument is not read.
   */
  private static ArgChanges setEnabled(Agent agent, ILaunchConfiguration config, boolean enable) {
    if (enable) {
      return agent.getJVMArgAdditions();
    }
    return agent.getJVMArgRemovals();
  }

  public static void commitChangesToFileSystem(Agent agent, ILaunchConfigurationWorkingCopy config)
      throws CoreException {
    // Without a server-id the server, and so domain.xml, cannot be looked up, so nothing is
    // written.
    if (!isInitializableFrom(config)) {
      return;
    }

    GlassFishXmlArgStore store = new GlassFishXmlArgStore(GlassfishUtil.getDomainXmlFile(config));

    // A false flag selects the removals, so committing with the flag off applies the agent's
    // removals to domain.xml instead of leaving it untouched.
    ArgChanges changes = setEnabled(agent, config, isEnabled(agent, config));

    store.apply(changes);
  }

  public static boolean isEnabled(Agent agent, ILaunchConfigurationWorkingCopy config) throws CoreException {
    // The flag is stored under the agent's name in lower case plus ".isEnabled" (the attribute the
    // plug-in's launch listener reads) and reads as false when absent.
    return config.getAttribute(agent.getName().toLowerCase() + ".isEnabled", false); //$NON-NLS-1$
  }

  /**
   * Writes the same attribute key that isEnabled reads, so the two key expressions must stay
   * identical; commitChangesToFileSystem later acts on this value.
   */
  public static void setValuesToConfig(Agent agent, ILaunchConfigurationWorkingCopy config, boolean rebelEnabled) {
    config.setAttribute(agent.getName().toLowerCase() + ".isEnabled", rebelEnabled); //$NON-NLS-1$
  }

  public static File getDomainXmlFile(ILaunchConfiguration config) throws CoreException {
    // A missing attribute gives an empty id, which is still passed to findServer.
    String serverId = config.getAttribute("server-id", new String()); //$NON-NLS-1$
    log.info(" ---- SERVER-ID = " + serverId); //$NON-NLS-1$
    IServer iServer = ServerCore.findServer(serverId);
    Server server = (Server) iServer;
    return getDomainXmlFile(server);
  }
  
  /**
   * Takes the first complete form: a full domain path in the property map, then dir plus name
   * there, then the same two forms as server attributes, then
   * server-location/domains/<SUN_DOMAIN_NAME>; config/domain.xml is appended to the winner. For
   * example dir /opt/gf/domains with name domain1 gives /opt/gf/domains/domain1/config/domain.xml.
   */
  public static File getDomainXmlFile(IServer iServer) throws CoreException {
    Map<String, String> properties = ServerHelper.getAttribute(iServer, "generic_server_instance_properties", new HashMap<String, String>()); //$NON-NLS-1$
    IPath domainPath = null;
    // The attribute lookups below go through the internal Server class, so iServer must be that
    // implementation or the cast throws ClassCastException.
    Server server = (Server) iServer;
    // A full domain path wins even when dir and name are also set.
    if (properties.get(DOMAIN_PATH) != null) {
      domainPath = new Path(properties.get(DOMAIN_PATH));
    } else if (properties.get(DOMAIN_DIR) != null && properties.get(DOMAIN_NAME) != null) {
      domainPath = new Path(properties.get(DOMAIN_DIR))
          .append(properties.get(DOMAIN_NAME));
    } else if (server.getAttribute(DOMAIN_PATH_LUNA, (String) null) != null) {
      domainPath = new Path(server.getAttribute(DOMAIN_PATH_LUNA, (String) null));
    } else if (server.getAttribute(DOMAIN_DIR_LUNA, (String) null) != null && server.getAttribute(DOMAIN_NAME_LUNA, (String) null) != null) {
      domainPath = new Path(server.getAttribute(DOMAIN_DIR_LUNA, (String) null)).append(server.getAttribute(DOMAIN_NAME_LUNA, (String) null));
    } else {
      domainPath = new Path(server.getAttribute("server-location", (String) null)).append("domains").append(server.getAttribute(DOMAIN_NAME_MYECLIPSE, (String) null)); //$NON-NLS-1$//$NON-NLS-2$
    }

    String fullPath = domainPath.append("config").append("domain.xml").toOSString(); //$NON-NLS-1$//$NON-NLS-2$
    log.info("-- Found domain.xml full path to be : " + fullPath); //$NON-NLS-1$

    return new File(fullPath);
  }

  /**
   * Only the presence of the key is checked, not whether it names an existing server.
   */
  public static boolean isInitializableFrom(ILaunchConfiguration config) throws CoreException {
    return config.getAttributes().containsKey("server-id"); //$NON-NLS-1$
  }

}
