/*
 * Supplies two child actions, Run with and Debug with. Both are built by
 * ServerRunners.serverExecutorAction, using their own icons and the executor names JRebel Executor
 * and JRebel Debug.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.talnolio.javarebel.idea.plugin.runner.appserver.ServerRunners;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServersViewRunnerActionGroup extends ActionGroup {

  /**
   * Built on the first getChildren call and reused afterwards, so later calls return the same two
   * action instances.
   */
  private AnAction[] children;

  @NotNull
  @Override
  public AnAction[] getChildren(@Nullable AnActionEvent anActionEvent) {
    if (children == null) {
      final AnAction runAction = ServerRunners.serverExecutorAction("Run with ", null, RebelImage.RUN_16X16.getIcon(), "JRebel Executor");
      final AnAction debugAction = ServerRunners.serverExecutorAction("Debug with ", null, RebelImage.DEBUG_16X16.getIcon(), "JRebel Debug");
      children = new AnAction[] {runAction, debugAction};
    }
    return children;
  }

  @Override
  public ActionUpdateThread getActionUpdateThread() {
    // BGT lets the IDE ask for children and update state off the UI thread.
    return ActionUpdateThread.BGT;
  }
}
