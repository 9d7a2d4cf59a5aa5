/*
 * Pushes pending changes of the module in the current context to the remote server through the
 * shared file event processor manager. update runs on a background thread and decides the state:
 * the entry is shown only for modules where rebel.xml is allowed and JRebel is enabled, and it is
 * clickable only when remote server support is on. actionPerformed and synchronize both end in one
 * syncChanges call with a one-module list.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import java.util.Collections;

import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class SyncAction extends AnAction {
  
  public void actionPerformed(AnActionEvent e) {
    // The module is taken from the event's data context without a check here; update is what
    // disables the entry unless such a module is present.
    synchronize(LangDataKeys.MODULE.getData(e.getDataContext()));
  }
  
  @Override
  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    com.intellij.openapi.module.Module module = LangDataKeys.MODULE.getData(e.getDataContext());

    // Both conditions must hold; otherwise the entry is hidden and disabled.
    if (module != null && new RebelXmlUtils(module).isRebelXmlAllowed()) {
      final IntellijIdeModule ideModule = new IntellijIdeModule(module);

      // Visibility and enablement are judged separately, so a JRebel module without remote support
      // shows a greyed-out entry.
      presentation.setVisible(ideModule.isJRebelEnabled());
      presentation.setEnabled(ideModule.isRemoteServerSupportEnabled());
    } else {
      presentation.setVisible(false);
      presentation.setEnabled(false);
    }
  }

  @Override
  public ActionUpdateThread getActionUpdateThread() {
    // BGT lets the module and rebel.xml checks in update run off the UI thread.
    return ActionUpdateThread.BGT;
  }

  /**
   * Public so other code can sync a single module; the module is wrapped in a one-element list for
   * syncChanges.
   */
  public void synchronize(com.intellij.openapi.module.Module currentModule) {
    IntellijFileEventProcessorManager.getInstance().syncChanges(
            IdeRemoting.getInstance(), 
            Collections.singletonList(currentModule)
    );
  }
}
