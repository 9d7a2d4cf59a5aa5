/*
 * Maps an Eclipse server to a rebel server adaptor by matching its server type id against pattern
 * lists, where a trailing * matches any id with that prefix. Standard adaptors get a
 * launch-configuration adaptor that edits VM arguments, WebLogic gets one that uses JAVA_OPTIONS,
 * and GlassFish, Geronimo and Liberty get dedicated server adaptors. The lists are checked in a
 * fixed order and the first match wins. No match, or a RuntimeException while matching, logs the
 * server type and returns null, so RebelServerProviders moves on to the next provider.
 */
package com.talnolio.eclipse.launcher.wtp.providers;

import com.talnolio.eclipse.launcher.launchconfig.VMArgsDynArgsRebelLaunchConfig;
import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.eclipse.launcher.wtp.containers.geronimo.GeronimoRebelServer;
import com.talnolio.eclipse.launcher.wtp.containers.glassfish.GlassFishRebelServer;
import com.talnolio.eclipse.launcher.wtp.containers.wasliberty.WASLibertyRebelServer;
import com.talnolio.eclipse.launcher.wtp.containers.weblogic.WebLogicRebelLaunchConfig;
import com.talnolio.eclipse.launcher.wtp.server.IRebelServer;
import com.talnolio.eclipse.launcher.wtp.server.LaunchConfigBasedRebelServer;

import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;

public class DefaultRebelServerProvider implements IRebelServerProvider {
  private static final Logger log = LoggerFactory.getInstance(DefaultRebelServerProvider.class);

  /**
   * Checked first, so an id that matches both this list and a later one is handled here; for
   * example, a type under com.genuitec.glassfish.server.* gets the VM-arguments adaptor, not
   * GlassFishRebelServer.
   */
  protected static final String[] STD_ADAPTOR_SERVER_IDS = new String[] {
      "org.eclipse.jst.*", "org.mortbay.jetty.*",
      "org.jboss.ide.eclipse.as.*", "com.vmware.server.tc.*",
      "com.pivotal.server.tc.*", "com.springsource.tcserver.*",
      "com.springsource.server.virgo", "org.eclipse.virgo.server.virgo",
      "com.liferay.ide.eclipse.server.tomcat.*", "com.liferay.studio.eclipse.server.ee.*",
      "com.genuitec.waslp.core.server.*", "com.genuitec.wasce.core.server.*",
      "com.genuitec.embedded.tomcat.server.*", "com.genuitec.tomee.server.*", "com.genuitec.geronimo.core.server.v3",
      "com.genuitec.glassfish.server.*", "com.genuitec.jetty.core.server.*", "com.genuitec.jboss.core.server.*",
      "com.genuitec.wildfly.core.server.*", "com.genuitec.oracle.core.server.*", "com.genuitec.resin.core.server.*",
      "com.genuitec.weblogic.core.server.*", "com.ibm.etools.wdt.server.*"
  };

  /**
   * com.bea.weblogic1* has no dot before the star, so any id starting with com.bea.weblogic1
   * matches, for example com.bea.weblogic10 or com.bea.weblogic12.
   */
  protected static final String[] WEBLOGIC_ADAPTOR_SERVER_IDS = new String[] {
      "com.bea.wlw.*", "com.bea.weblogic1*", "weblogic.server"
  };

  protected static final String[] GLASSFISH_ADAPTOR_SERVER_IDS = new String[] {
      "com.sun.enterprise.jst.server.*",
      "org.glassfish.jst.server.*"
  };

  protected static final String[] GERONIMO_ADAPTOR_SERVER_IDS = new String[] {
      "org.apache.geronimo.server.*",
      "com.ibm.wasce.server.*"
  };

  protected static final String[] WAS_LIBERTY_ADAPTOR_SERVER_IDS = new String[] {
      "com.ibm.ws.st.server.*"
  };

  @Override
  public IRebelServer createRebelServer(IServer server, Agent agent) {
    // A RuntimeException, such as the NullPointerException typeIdMatches raises for a null server,
    // is logged and treated as no match, so the method returns null instead of throwing.
    try {
      if (RebelServerProviders.typeIdMatches(server, STD_ADAPTOR_SERVER_IDS)) {
        return new LaunchConfigBasedRebelServer(new VMArgsDynArgsRebelLaunchConfig(agent, true));
      } else if (RebelServerProviders.typeIdMatches(server, WEBLOGIC_ADAPTOR_SERVER_IDS)) {
        return new LaunchConfigBasedRebelServer(new WebLogicRebelLaunchConfig(agent));
      } else if (RebelServerProviders.typeIdMatches(server, GLASSFISH_ADAPTOR_SERVER_IDS)) {
        return new GlassFishRebelServer(agent);
      } else if (RebelServerProviders.typeIdMatches(server, GERONIMO_ADAPTOR_SERVER_IDS)) {
        return new GeronimoRebelServer(agent);
      } else if (RebelServerProviders.typeIdMatches(server, WAS_LIBERTY_ADAPTOR_SERVER_IDS)) {
        return new WASLibertyRebelServer(agent);
      }
    } catch (RuntimeException e) {
      log.error(e);
    }
    logUnknownServerType(server);
    return null;
  }

  /**
   * The message is built up step by step, so a null server or a null server type still produces a
   * log line without throwing.
   */
  private void logUnknownServerType(IServer server) {
    StringBuilder sb = new StringBuilder("Unknown server type. ");
    sb.append("server=").append(server);
    if (server != null) {
      IServerType type = server.getServerType();
      sb.append("; type=").append(type);
      if (type != null) {
        sb.append("; typeID=").append(type.getId())
            .append("; typeName=").append(type.getName());
      }
    }
    log.info(sb.toString());
  }
}
