/*
 * Toggles remote server support for the module selected in the context menu. update shows and
 * enables the action only for modules where rebel.xml is allowed and JRebel is enabled. It also
 * sets the menu text and description to Enable or Disable, depending on the current remote state.
 * actionPerformed then either removes the remoting setup or, when remoting is off, makes sure a
 * JRebel facet exists and initializes remoting.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

public class GenerateRemoteAction extends AnAction {

  /**
   * @see com.intellij.openapi.actionSystem.AnAction#actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent)
   */
  public void actionPerformed(AnActionEvent e) {
    Module module = LangDataKeys.MODULE.getData(e.getDataContext());
    toggleRemote(module);
  }

  private void toggleRemote(Module module) {
    IntellijIdeModule intellijIdeModule = new IntellijIdeModule(module);
    if (intellijIdeModule.isRemoteServerSupportEnabled()) {
      RemotingUtils.getInstance(module).deleteRemoting();
    } else {
      // The facet is ensured before remoting is set up; createFacet reuses an existing facet, so
      // this never adds a second one.
      JRebelFacetAction.createFacet(module);
      RemotingUtils.getInstance(module).initRemoting();
    }
  }

  /**
   * @see com.intellij.openapi.actionSystem.AnAction#update(com.intellij.openapi.actionSystem.AnActionEvent)
   */
  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    Module module = LangDataKeys.MODULE.getData(e.getDataContext());

    // A null module, or one where rebel.xml isn't allowed, hides and disables the action and
    // leaves its text unchanged.
    if ((module != null) && new RebelXmlUtils(module).isRebelXmlAllowed()) {
      IntellijIdeModule intellijIdeModule = new IntellijIdeModule(module);
      boolean visible = intellijIdeModule.isJRebelEnabled();

      presentation.setVisible(visible);
      presentation.setEnabled(visible);
      presentation.setText(getContextMenuText(module));
      presentation.setDescription(getContextMenuDescriptionText(module));
    } else {
      presentation.setVisible(false);
      presentation.setEnabled(false);
    }
  }

  /**
   * @see com.intellij.openapi.actionSystem.AnAction#getActionUpdateThread()
   */
  @Override
  public ActionUpdateThread getActionUpdateThread() {
    // BGT lets the IDE call update on a background thread rather than the UI thread.
    return ActionUpdateThread.BGT;
  }

  private String getContextMenuDescriptionText(Module module) {
    IntellijIdeModule intellijIdeModule = new IntellijIdeModule(module);
    // The wording follows the same remote-support check that toggleRemote uses to choose between
    // disabling and enabling.
    if (intellijIdeModule.isRemoteServerSupportEnabled()) {
      return "Disable remote server support for module " + module.getName();
    } else {
      return "Enable remote server support for module " + module.getName();
    }
  }

  private String getContextMenuText(Module module) {
    IntellijIdeModule intellijIdeModule = new IntellijIdeModule(module);
    if (intellijIdeModule.isRemoteServerSupportEnabled()) {
      return "Disable remote server support";
    } else {
      return "Enable remote server support";
    }
  }
}
