/*
 * Action that opens the remote servers settings page by passing its configurable class to the
 * generic open-settings base class.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.talnolio.javarebel.idea.plugin.settings.RemoteServersConfigurable;

public class ToolWindowOpenSettingsAction extends AbstractOpenSettingsAction<RemoteServersConfigurable> {
  public static final String KEY = "ToolWindowOpenSettings";
  
  protected ToolWindowOpenSettingsAction() {
    super(RemoteServersConfigurable.class);
  }
}
