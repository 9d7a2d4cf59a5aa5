/*
 * Bundle activator that builds the state the other classes reach through getDefault. On start it
 * extracts the bundled agent jar and opens an installation-wide and a per-workspace preference
 * node. It then registers a launch configuration listener and a provisioning listener, and in a
 * new workspace switches the agent on for server launch configurations. Stop unregisters both
 * listeners and clears every field, so getDefault and the getters below only work between start
 * and stop.
 */
package com.talnolio.xrebel.plugin;

import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.xrebel.plugin.agent.XRebelAgent;
import com.talnolio.xrebel.plugin.agent.XRebelAgentFactory;
import com.talnolio.xrebel.plugin.enablement.ConfigurationChangeListener;
import com.talnolio.xrebel.plugin.enablement.LaunchConfigurationBulkSwitch;
import com.talnolio.xrebel.plugin.lifecycle.PluginInstallation;
import com.talnolio.xrebel.plugin.lifecycle.ProvisioningHelper;
import com.talnolio.xrebel.plugin.lifecycle.UninstallListener;
import com.talnolio.xrebel.plugin.lifecycle.WorkspaceInfo;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class XRebelPlugin extends AbstractUIPlugin {

  public static final String PLUGIN_ID = "com.talnolio.xrebel.plugin"; //$NON-NLS-1$
  public static final String FEATURE_ID = "com.talnolio.xrebel.feature";

  /**
   * Launch configuration attribute holding whether the agent should be on for that configuration;
   * ConfigurationUpdater turns it into actual JVM arguments.
   */
  public static final String XR_CONFIG_IS_ENABLED = "xrebel.isEnabled";
  // Whether the XRebel settings should be applied on the next updater trigger 
  public static final String XR_CONFIG_DELAYED_APPLY = "xrebel.delayedApply";

  // The shared instance
  private static XRebelPlugin plugin;

  private XRebelAgent agent;

  private ConfigurationChangeListener launchConfigurationListener;
  private PluginInstallation installationInfo;
  private WorkspaceInfo workspaceInfo;
  private UninstallListener uninstallListener;

  /**
   * Returns the shared instance
   */
  public static XRebelPlugin getDefault() {
    return plugin;
  }

  public static ILaunchManager getLaunchManager() {
    return DebugPlugin.getDefault().getLaunchManager();
  }

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Set before the rest of start so objects built below can already reach this instance through
    // getDefault.
    plugin = this;

    agent = XRebelAgentFactory.createFromBundledJar("lib/xrebel.jar");

    // ConfigurationScope is shared by every workspace of the installation, while InstanceScope
    // belongs to one workspace. The installation id and installed state come from the first node,
    // the new-workspace flag from the second.
    installationInfo = new PluginInstallation(new ConfigurationScope().getNode(PLUGIN_ID));
    workspaceInfo = new WorkspaceInfo(new InstanceScope().getNode(PLUGIN_ID));

    launchConfigurationListener = new ConfigurationChangeListener();
    getLaunchManager().addLaunchConfigurationListener(launchConfigurationListener);

    uninstallListener = new UninstallListener(installationInfo, workspaceInfo);

    ProvisioningHelper.addProvisioningListener(context, uninstallListener);

    // Only ever enables here, and setEnabled(true) touches only configurations tied to a server.
    if (isNewWorkspace()) {
      LaunchConfigurationBulkSwitch.setEnabled(true);
    }
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    // Listeners are removed before the fields are cleared because their callbacks call
    // getDefault().isInstalled(), which would fail once plugin and installationInfo are null.
    getLaunchManager().removeLaunchConfigurationListener(launchConfigurationListener);

    ProvisioningHelper.removeProvisioningListener(context, uninstallListener);

    agent = null;
    installationInfo = null;
    workspaceInfo = null;
    launchConfigurationListener = null;
    uninstallListener = null;
    plugin = null;

    super.stop(context);
  }

  public Agent getAgent() {
    return agent;
  }

  public boolean isNewWorkspace() {
    // Reads the WorkspaceInfo field directly, so it needs start to have run.
    return workspaceInfo.isNew;
  }

  public String getInstallationId() {
    return installationInfo.installationId;
  }

  public boolean isInstalled() {
    return installationInfo.isInstalled();
  }
}
