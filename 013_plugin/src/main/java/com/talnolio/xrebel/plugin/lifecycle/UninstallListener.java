/*
 * Reacts to p2 provisioning events to tear down plugin state when this plugin is uninstalled.
 * Installable-unit events for the plugin's own unit ID record whether the operation is an
 * uninstall. A later commit event then disables launch configurations, hides the welcome UI and
 * clears the install and workspace flags. Both steps lock on this listener, because the flag is
 * shared between the two kinds of events.
 */
package com.talnolio.xrebel.plugin.lifecycle;

import com.talnolio.xrebel.plugin.enablement.LaunchConfigurationBulkSwitch;
import com.talnolio.xrebel.plugin.ui.welcome.WelcomeManager;

import java.util.EventObject;

import org.eclipse.equinox.internal.p2.engine.CommitOperationEvent;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitEvent;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.ProvisioningListener;

public class UninstallListener implements ProvisioningListener {

  /**
   * Holds whether the most recent unit event for this plugin was an uninstall.
   */
  private boolean uninstallEventReceived = false;
  
  private final PluginInstallation installInfo;
  private final WorkspaceInfo workspaceInfo;


  public UninstallListener(PluginInstallation installation, WorkspaceInfo workspaceInfo) {
    this.installInfo = installation;
    this.workspaceInfo = workspaceInfo;
  }

  @Override
  public void notify(EventObject o) {
    if (o instanceof InstallableUnitEvent) {
      InstallableUnitEvent event = (InstallableUnitEvent) o;

      String id = event.getInstallableUnit().getId();
      if ("com.talnolio.xrebel.plugin".equals(id)) {
        synchronized (this) {
          // This is a plain assignment, not an accumulation, so an install event for the same unit
          // after an uninstall resets it to false.
          uninstallEventReceived = event.isUninstall();
        }
      }

    } else if (o instanceof CommitOperationEvent) {
      synchronized (this) {
        if (uninstallEventReceived) {
          LaunchConfigurationBulkSwitch.setEnabled(false);
          WelcomeManager.hide();
          installInfo.setUninstalled();
          workspaceInfo.setUninstalled();
        }
      }
    }
  }

}
