/*
 * Shows the welcome UI during the workbench's early startup, but only when the plugin reports a
 * new workspace.
 */
package com.talnolio.xrebel.plugin.lifecycle;

import com.talnolio.xrebel.plugin.XRebelPlugin;
import com.talnolio.xrebel.plugin.ui.welcome.WelcomeManager;

import org.eclipse.ui.IStartup;

public class UIStartupListener implements IStartup {

  public void earlyStartup() {
    if (XRebelPlugin.getDefault().isNewWorkspace()) {
      WelcomeManager.show();
    }
  }

}
