/*
 * Popup group offering run and debug with each agent selection, three of each split by a
 * separator, with a label that shows the project's current selection. The child array is built
 * once and returned on every request. On plugin disposal each child is removed from the "RunMenu"
 * group.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RebelRunMenuActionGroup extends ActionGroup {

  private AnAction[] children;

  public RebelRunMenuActionGroup() {
    super("Specify...", "", RebelImage.RUN_OR_DEBUG_16X16.getIcon());
    setPopup(true);
    children = new AnAction[]{
        new RebelRunAction("Run with JRebel", "", RebelImage.RUN_16X16.getIcon(), AgentSelection.JREBEL),
        new RebelRunAction("Run with XRebel", "", RebelImage.RUN_16X16.getIcon(), AgentSelection.XREBEL),
        new RebelRunAction("Run with JRebel and XRebel", "", RebelImage.RUN_16X16.getIcon(), AgentSelection.JXR),
        new Separator(),
        new RebelDebugAction("Debug with JRebel", "", RebelImage.DEBUG_16X16.getIcon(), AgentSelection.JREBEL),
        new RebelDebugAction("Debug with XRebel", "", RebelImage.DEBUG_16X16.getIcon(), AgentSelection.XREBEL),
        new RebelDebugAction("Debug with JRebel and XRebel", "", RebelImage.DEBUG_16X16.getIcon(), AgentSelection.JXR)
    };
    // The closure captures the children array, so it removes the same instances this group hands
    // out.
    JRebelIdeaPlugin.registerCleanupOnDispose(() -> {
      DefaultActionGroup runMenu = (DefaultActionGroup) ActionManager.getInstance().getAction("RunMenu");
      for (AnAction action : children) runMenu.remove(action);
    });
  }

  @Override
  public void update(AnActionEvent e) {
    Project project = e.getProject();
    // Without a project the label keeps its previous text.
    if (project == null) return;
    Presentation presentation = e.getPresentation();
    AgentSelection agent = RebelAgentSelectionManager.getInstance(project).getSelection();
    // For example, with JXR the text reads "Active Rebel agents are " plus its full name;
    // otherwise it reads "Active Rebel agent is ". Both end with ". Specify...".
    presentation.setText("Active Rebel agent" + (agent==AgentSelection.JXR ? "s are" : " is") + " " + agent.fullName + ". Specify...");
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // Updates run on a background thread, so update must not need the UI thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  public @NotNull AnAction[] getChildren(@Nullable AnActionEvent anActionEvent) {
    return children;
  }
}
