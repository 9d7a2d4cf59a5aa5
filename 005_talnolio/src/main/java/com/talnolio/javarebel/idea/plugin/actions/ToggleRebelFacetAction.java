/*
 * Switches JRebel on or off for one module, depending on whether it is currently enabled. Enabling
 * may first ask the user when the module has no source roots and no rebel.xml location. It then
 * creates the facet, marks the module enabled, refreshes the rebel.xml and remote XML locations,
 * and generates rebel.xml. Disabling removes remoting when it is on, clears the flag and deletes
 * rebel.xml. The static helpers can be called from other code. update shows the context menu entry
 * only for modules allowed to use rebel.xml, with wording that follows the current state.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.reactivestreams.ReactiveStreamsUtil;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.settings.dialog.QuestionDialog;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.RedeployProjectNotification;

public class ToggleRebelFacetAction extends AnAction {
  private static final Log log = Log.getInstance(ToggleRebelFacetAction.class);


  @Override
  public void actionPerformed(@NotNull final AnActionEvent event) {
    com.intellij.openapi.module.Module module = LangDataKeys.MODULE.getData(event.getDataContext());
    // From the menu, enabling both shows the redeploy notification and opens the generated
    // rebel.xml.
    toggleRebelFacetEnabled(module, true, true);
  }

  /**
   * Any exception while toggling is logged and swallowed, so the caller gets no sign of whether
   * the state changed.
   */
  public static void toggleRebelFacetEnabled(com.intellij.openapi.module.Module module, boolean openAfterGeneration, boolean showNotification) {
    try {
      if (isJRebelEnabled(module)) {
        disableJRebelFacet(module);
      } else {
        conditionalEnableJRebelFacet(module, openAfterGeneration, showNotification);
        // Runs after the enable attempt, whether or not the user declined the dialog.
        ReactiveStreamsUtil.checkAndDisableForProject(module.getProject());
      }
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Returns false only when the user declines the dialog; otherwise the facet is enabled and true
   * is returned.
   */
  public static boolean conditionalEnableJRebelFacet(com.intellij.openapi.module.Module module, boolean openAfterGeneration, boolean showNotification){
    ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    VirtualFile[] sources = moduleManager.getSourceRoots();
    boolean shouldEnable = true;
    // The question is asked only when both are missing. A module with even one source root, or
    // with a known rebel.xml root, is enabled without asking.
    if (sources.length == 0 && new RebelXmlUtils(module).getXmlRoot() == null) {
      // no source roots and no rebel.xml location, so ask before generating to the module root
      shouldEnable = confirmGenerateRebelXmlToModuleRoot(module);
    }

    if (shouldEnable) {
      enableJRebelFacet(module);
      if(showNotification) {
        RedeployProjectNotification.show(false);
      }
      if (openAfterGeneration) {
        // Opened only after enableJRebelFacet has generated the file.
        RebelXML.getInstance(module).openFile();
      }
    }
    return shouldEnable;
  }

  private static boolean confirmGenerateRebelXmlToModuleRoot(com.intellij.openapi.module.Module module) {
    String title = "Generate rebel.xml?";
    String message = "<html>Can not locate source path for module: " + module.getName() + "<br/>"
      + "It is likely that this module should not have JRebel enabled.<br/>"
      + "For nested modules, please configure inner modules only.<br/><br/>"
      + "Do you want to generate the rebel.xml to module root?"
      + "</html>";
    QuestionDialog dialog = new QuestionDialog(title, message, Messages.getWarningIcon(), RebelImage.PYRAMID_JR.getImage());
    dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));
    // The user's answer decides whether enabling goes ahead.
    return dialog.getResult();

  }

  public static void enableJRebelFacet(com.intellij.openapi.module.Module module) {
    log.trace("enableJRebelFacet()");
    // Order matters: the facet and the enabled flag are set first, and both XML locations are
    // refreshed before generate, so rebel.xml is written at the recomputed location.
    JRebelFacetAction.createFacet(module);
    (new IntellijIdeModule(module)).setJRebelEnabled(true);
    RebelXML rebelXML = RebelXML.getInstance(module);
    rebelXML.updateForLocationChange();
    log.trace("now calling updateForLocationChange for RemoteXML");
    RemoteXML.getInstance(module).updateForLocationChange();
    rebelXML.generate(false);
  }

  public static void disableJRebelFacet(com.intellij.openapi.module.Module module) {
    log.trace("disableJRebelFacet()");
    // Remoting is removed while the module still reports remote support, before the enabled flag
    // is cleared.
    if ((new IntellijIdeModule(module)).isRemoteServerSupportEnabled()) {
      RemotingUtils.getInstance(module).deleteRemoting();
    }
    (new IntellijIdeModule(module)).setJRebelEnabled(false);
    RebelXML rebelXML = RebelXML.getInstance(module);
    // When rebel.xml is not found at its current location, the location is recomputed first so
    // that delete targets the refreshed path.
    if (!rebelXML.exists()) {
      rebelXML.updateForLocationChange();
    }
    rebelXML.delete();
  }

  private static boolean isJRebelEnabled(com.intellij.openapi.module.Module module) {
    return (new IntellijIdeModule(module)).isJRebelEnabled();
  }

  @Override
  public void update(@NotNull final AnActionEvent event) {
    Presentation presentation = event.getPresentation();
    com.intellij.openapi.module.Module module = LangDataKeys.MODULE.getData(event.getDataContext());

    // Hides the entry for a missing module or a module not allowed to use rebel.xml; the enabled
    // state is left untouched.
    if (module == null || !new RebelXmlUtils(module).isRebelXmlAllowed()) {
      presentation.setVisible(false);
      return;
    }

    presentation.setVisible(true);
    presentation.setText(getContextMenuText(module));
    presentation.setDescription(getContextMenuDescriptionText(module));
  }

  @Override
  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  /**
   * The text names the opposite of the current state, for example "Enable JRebel for module core"
   * when JRebel is off for module core.
   */
  private String getContextMenuDescriptionText(com.intellij.openapi.module.Module module) {
    if (isJRebelEnabled(module)) {
      return "Disable JRebel for module " + module.getName();
    }
    return "Enable JRebel for module " + module.getName();
  }

  private String getContextMenuText(com.intellij.openapi.module.Module module) {
    if (isJRebelEnabled(module)) {
      return "Disable JRebel";
    }
    return "Enable JRebel";
  }
}
