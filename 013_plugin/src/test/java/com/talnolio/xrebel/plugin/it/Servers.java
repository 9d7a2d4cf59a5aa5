package com.talnolio.xrebel.plugin.it;

import com.talnolio.xrebel.plugin.XRebelPlugin;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;
import org.osgi.framework.Bundle;

/** Servers and launch configurations the way the IDE makes them. */
class Servers {

  /**
   * Shared by every create call in this JVM, so ids stay distinct even when several servers of one
   * type are made in a single run.
   */
  private static int count;

  /**
   * The plug-in started, as the workbench starts it at start-up (its org.eclipse.ui.startup extension).
   */
  static XRebelPlugin plugin() throws Exception {
    // START_TRANSIENT starts the bundle without recording it as persistently started; starting a
    // bundle that is already active returns at once, so repeated calls are harmless.
    Platform.getBundle(XRebelPlugin.PLUGIN_ID).start(Bundle.START_TRANSIENT);
    return XRebelPlugin.getDefault();
  }

  static IServer create(String typeId, String runtimeLocation, Map<String, String> attributes) throws CoreException {
    // the generated ids go by the minute; servers made in one minute need their own
    String id = typeId + "." + (++count);
    // The runtime gets the same id as the server it will back.
    IRuntimeWorkingCopy runtime = ServerCore.findRuntimeType("test.runtime").createRuntime(id, null);
    runtime.setLocation(new Path(runtimeLocation));
    // The runtime is saved before the server is created, because the server refers to the saved
    // runtime.
    IRuntime savedRuntime = runtime.save(true, null);
    IServerWorkingCopy server = ServerCore.findServerType(typeId).createServer(id, null, savedRuntime, null);
    // Attributes go into the working copy before the single save, so the delegate can read them
    // once the server is loaded.
    for (Map.Entry<String, String> attribute : attributes.entrySet()) {
      ((ServerWorkingCopy) server).setAttribute(attribute.getKey(), attribute.getValue());
    }
    return server.save(true, null);
  }

  static ILaunchConfigurationWorkingCopy javaApplication(String name) throws CoreException {
    return DebugPlugin.getDefault().getLaunchManager()
        .getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION).newInstance(null, name);
  }

  /**
   * The launch configuration a server adapter makes for a server: it names the server by id.
   */
  static ILaunchConfiguration launchConfigurationOf(IServer server) throws CoreException {
    // The configuration is named after the server id, so the name and the "server-id" attribute
    // always match.
    ILaunchConfigurationWorkingCopy wc = javaApplication(server.getId());
    wc.setAttribute("server-id", server.getId());
    // doSave registers it with the launch manager, where getLaunchConfigurations can find it by
    // name.
    return wc.doSave();
  }
}
