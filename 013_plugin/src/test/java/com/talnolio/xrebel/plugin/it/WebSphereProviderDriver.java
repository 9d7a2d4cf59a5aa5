package com.talnolio.xrebel.plugin.it;

import com.talnolio.xrebel.plugin.XRebelPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;

/** The WebSphere provider (004) finds a server's server.xml and edits its JVM arguments. */
public class WebSphereProviderDriver {

  /**
   * A WebSphere server <code>serverName</code> of profile <code>profileName</code> of the installation at
   * <code>installDir</code>: its new launch configuration switches the agent on.
   *
   * @return the server's id (also the name of its launch configuration)
   */
  public static String webSphere(File installDir, String profileName, String serverName) throws Exception {
    // The plug-in is started first, so it is already running when the launch configuration is
    // created below.
    Servers.plugin();
    Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("test.installPath", installDir.getAbsolutePath());
    attributes.put("test.profileName", profileName);
    attributes.put("test.serverName", serverName);
    // The installation directory also serves as the runtime location.
    IServer server = Servers.create("com.ibm.ws.ast.st.test", installDir.getAbsolutePath(), attributes);
    // The configuration is named after the server id, which is why the returned id also names it.
    Servers.launchConfigurationOf(server);
    return server.getId();
  }

  /**
   * Switches the agent on or off in a launch configuration, the way the launch tab does.
   */
  public static void setEnabled(String launchConfigurationName, Boolean enabled) throws Exception {
    // Every configuration with that name is changed; if no configuration matches, nothing happens.
    for (ILaunchConfiguration config : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations()) {
      if (config.getName().equals(launchConfigurationName)) {
        ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
        // enabled must not be null, because it is unboxed here.
        wc.setAttribute(XRebelPlugin.XR_CONFIG_IS_ENABLED, enabled.booleanValue());
        wc.doSave();
      }
    }
  }
}
