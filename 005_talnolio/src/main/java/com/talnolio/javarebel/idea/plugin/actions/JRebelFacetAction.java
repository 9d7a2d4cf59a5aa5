/*
 * Creates the JRebel facet for the module selected in the context menu and opens its settings
 * dialog. createFacet returns the module's existing facet if there is one, and otherwise builds a
 * new facet through UiUtil.uiAction. createAndOpenFacet then queues the facet settings dialog on
 * the UI thread. saveFacet adds an already built facet to its module only when the module has
 * none. update shows the action only for modules where rebel.xml is allowed.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetType;
import com.intellij.facet.ModifiableFacetModel;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ui.configuration.ModulesConfigurator;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetType;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelFacetAction extends AnAction {

  private static final Log log = Log.getInstance(JRebelFacetAction.class);

  public JRebelFacetAction() {}

  /**
   * @see com.intellij.openapi.actionSystem.AnAction#actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent)
   */
  public void actionPerformed(AnActionEvent e) {
    Module module = LangDataKeys.MODULE.getData(e.getDataContext());
    createAndOpenFacet(module);
  }

  /**
   * @see com.intellij.openapi.actionSystem.AnAction#update(com.intellij.openapi.actionSystem.AnActionEvent)
   */
  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    Module module = LangDataKeys.MODULE.getData(e.getDataContext());
    // A null module hides the action; createAndOpenFacet also logs and skips a null module.
    presentation.setVisible((module != null) && new RebelXmlUtils(module).isRebelXmlAllowed());
  }

  @Override
  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  public static void createAndOpenFacet(Module module) {
    if (module != null) {
      JRebelFacet facet = createFacet(module);
      log.debug("Open JRebel facet");
      // The dialog is shown later on the UI thread, after createFacet has returned the facet.
      ApplicationManager.getApplication().invokeLater(() -> {
        ModulesConfigurator.showFacetSettingsDialog(facet, null);
      });
    } else {
      log.debug("JRebelFacetAction module == null");
    }
  }

  public static JRebelFacet createFacet(@NotNull Module module) {
    JRebelFacet facet = JRebelFacet.getInstance(module);
    if (facet != null) {
      return facet;
    }
    // The check above avoids entering the UI action when a facet already exists.
    return UiUtil.uiAction(() -> createNewFacet(module));
  }

  private static JRebelFacet createNewFacet(Module module) {
    log.debug("Creating JRebel facet: {}", module);
    // The facet is looked up again because another call may have created it between the first
    // check in createFacet and this point.
    JRebelFacet facet = JRebelFacet.getInstance(module);
    if (facet != null) {
      log.debug("Existing JRebel facet created parallelly: {}", module);
      return facet;
    }
    FacetManager facetManager = FacetManager.getInstance(module);
    // The facet is added through a modifiable model and becomes part of the module only when
    // commit is called.
    ModifiableFacetModel facetModel = facetManager.createModifiableModel();
    facet = (JRebelFacet) facetManager.createFacet(FacetType.findInstance(JRebelFacetType.class), "JRebel", null);
    facetModel.addFacet(facet);
    facetModel.commit();
    log.debug("New JRebel facet created for: {}", module);
    return facet;
  }

  public static void saveFacet(final JRebelFacet facet) {
    // If the module already has a facet, the given one is not added, so this path never gives a
    // module a second JRebel facet.
    if (JRebelFacet.getInstance(facet.getModule()) != null) {
      return;
    }
    UiUtil.uiAction(new Runnable() {
      @Override
      public void run() {
        log.debug("Saving facet {}", facet.getModule());
        FacetManager facetManager = FacetManager.getInstance(facet.getModule());
        ModifiableFacetModel facetModel = facetManager.createModifiableModel();
        facetModel.addFacet(facet);
        facetModel.commit();
      }});
  }
}
