package com.talnolio.xrebel.plugin.it;

import com.talnolio.eclipse.launcher.launchconfig.IRebelLaunchConfig;
import com.talnolio.eclipse.launcher.providers.RebelLaunchConfigProviders;
import com.talnolio.xrebel.plugin.XRebelPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.Server;

/** The launcher's providers put the agent into launch configurations and server files. */
public class LauncherProvidersDriver {

  /**
   * A Java application: switched on and off, the provider's launch config puts the agent's variable into its VM
   * arguments and takes it out; the variable expands to the agent's arguments.
   */
  public static Map<String, String> javaApplication() throws Exception {
    Map<String, String> result = new HashMap<String, String>();
    Servers.plugin();
    ILaunchConfigurationWorkingCopy wc = Servers.javaApplication("app");
    // The VM arguments are set before the agent is enabled, so the variable is appended to
    // -Xmx256m.
    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "-Xmx256m");
    // the plug-in's listener has the provider's launch config follow this attribute
    wc.setAttribute(XRebelPlugin.XR_CONFIG_IS_ENABLED, true);
    // The listener acts on save: the saved configuration already holds the variable.
    ILaunchConfiguration saved = wc.doSave();
    // The provider's launch config for this configuration and agent, asked whether the agent is
    // on.
    IRebelLaunchConfig rebelConfig = RebelLaunchConfigProviders.createRebelLaunchConfig(saved, XRebelPlugin.getDefault().getAgent());
    String vmArgs = saved.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
    result.put("vmArgs", vmArgs);
    result.put("enabled", String.valueOf(rebelConfig.isEnabled(saved)));
    // Expanded through the string variable manager, so ${xrebel_args} becomes the -javaagent path
    // plus the system properties.
    result.put("expanded", VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(vmArgs));

    // A new working copy of the saved configuration. Switching off also takes effect only when it
    // is saved.
    ILaunchConfigurationWorkingCopy off = saved.getWorkingCopy();
    off.setAttribute(XRebelPlugin.XR_CONFIG_IS_ENABLED, false);
    result.put("vmArgsOff", off.doSave().getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""));
    return result;
  }

  /**
   * A GlassFish server whose domain is <code>domainDir</code>: its new launch configuration switches the agent on in
   * the domain's domain.xml.
   */
  public static String glassFish(File domainDir) throws Exception {
    Servers.plugin();
    Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("glassfish.domainpath", domainDir.getAbsolutePath());
    // The runtime location is two levels above the domain: glassfish/domains/domain1 gives
    // glassfish.
    IServer server = Servers.create("org.glassfish.jst.server.test", domainDir.getParentFile().getParent(), attributes);
    // Making the server's launch configuration is what writes the agent into domain.xml. The
    // server id returned is not read by the test.
    Servers.launchConfigurationOf(server);
    return server.getId();
  }

  /**
   * A Liberty server <code>serverName</code> of the runtime at <code>wlpDir</code>: its new launch configuration
   * switches the agent on in the server's jvm.options (returned as it is then), then the agent is switched off.
   */
  public static String liberty(File wlpDir, String serverName) throws Exception {
    Servers.plugin();
    Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("serverName", serverName);
    IServer server = Servers.create("com.ibm.ws.st.server.test", wlpDir.getAbsolutePath(), attributes);
    // The working copy is taken before jvm.options is read. The caller gets the file as it was
    // with the agent on, and the file ends with it off.
    ILaunchConfigurationWorkingCopy off = Servers.launchConfigurationOf(server).getWorkingCopy();
    String on = new String(Files.readAllBytes(new File(wlpDir, "usr/servers/" + serverName + "/jvm.options").toPath()), StandardCharsets.UTF_8);
    off.setAttribute(XRebelPlugin.XR_CONFIG_IS_ENABLED, false);
    off.doSave();
    return on;
  }

  /**
   * A WebLogic server: its new launch configuration gets the agent in the JAVA_OPTIONS environment variable.
   */
  @SuppressWarnings("unchecked")
  public static String webLogic(File domainDir) throws Exception {
    Servers.plugin();
    // The domain folder serves as the runtime location, and no server attributes are given.
    IServer server = Servers.create("weblogic.server", domainDir.getAbsolutePath(), new HashMap<String, String>());
    ILaunchConfiguration config = Servers.launchConfigurationOf(server);
    Map<String, String> env = config.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap<String, String>());
    // Null if no JAVA_OPTIONS entry was set.
    return env.get("JAVA_OPTIONS");
  }

  /**
   * A Geronimo server: its new launch configuration puts the agent into the VM arguments its delegate keeps.
   */
  public static String geronimo() throws Exception {
    Servers.plugin();
    Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("test.vmArgs", "-Xmx256m");
    IServer server = Servers.create("org.apache.geronimo.server.test", "/tmp/geronimo", attributes);
    Servers.launchConfigurationOf(server);
    // Looked up again through ServerCore, and read through the internal Server, which exposes the
    // attribute the delegate stored.
    return ((Server) ServerCore.findServer(server.getId())).getAttribute("test.vmArgs", (String) null);
  }
}
