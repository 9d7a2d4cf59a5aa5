/*
 * GlassFish variant of the XRebel launch tab that picks one of two apply paths using a one-shot
 * flag. initializeFrom and checkbox changes set the flag, so the next performApply only passes the
 * agent, the working copy and the checkbox state to GlassfishUtil.setValuesToConfig. Any other
 * apply calls GlassfishUtil.commitChangesToFileSystem and then re-initializes the argument and
 * environment tabs. The checkbox itself is loaded from the domain XML file through
 * GlassFishXmlArgStore.
 */
package com.talnolio.xrebel.plugin.ui;

import com.talnolio.eclipse.launcher.wtp.containers.glassfish.GlassfishUtil;
import com.talnolio.xrebel.plugin.XRebelPlugin;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.store.GlassFishXmlArgStore;

public class GlassfishXRebelTab extends XRebelTab {

  private boolean bypassRealPerformApply;
  
  @Override
  public void performApply(ILaunchConfigurationWorkingCopy config) {
    if (!XRebelPlugin.getDefault().isInstalled()) return;

    if (bypassRealPerformApply) {
      GlassfishUtil.setValuesToConfig(XRebelPlugin.getDefault().getAgent(), config, xrCheckbox.getSelection());
    } else {
      try {
        GlassfishUtil.commitChangesToFileSystem(XRebelPlugin.getDefault().getAgent(), config);
        refreshDialogTabs(config);
      } catch (CoreException ce) {
        ce.printStackTrace();
      }
    }
    
    // Cleared after both branches, so a bypass covers exactly one apply; the early return above
    // leaves the flag as it was.
    bypassRealPerformApply = false;
  }
  
  @Override
  public void initializeFrom(ILaunchConfiguration configuration) {
    bypassRealPerformApply = true;
    try {
      final ILaunchConfigurationWorkingCopy launchConf = configuration.getWorkingCopy();
      // The checkbox is only loaded when GlassfishUtil accepts the working copy; otherwise it
      // keeps its previous state.
      if (GlassfishUtil.isInitializableFrom(launchConf)) {
        File domainXml = GlassfishUtil.getDomainXmlFile(launchConf);
        GlassFishXmlArgStore argStore = new GlassFishXmlArgStore(domainXml);
        xrCheckbox.setSelection(XRebelPlugin.getDefault().getAgent().isEnabledIn(argStore));
      }
    } catch (CoreException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void rebelCheckboxChanged() {
    bypassRealPerformApply = true;
    super.rebelCheckboxChanged();
  }
}
