/*
 * Run action bound to an agent selection, JREBEL by default or a forced one, delegating to the
 * action with id "JRebel Executor".
 */
package com.talnolio.javarebel.idea.plugin.runner;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class RebelRunAction extends AgentSelectionBasedAction {
  public RebelRunAction() {
    super(AgentSelection.JREBEL);
  }

  public RebelRunAction(@NotNull String title, @NotNull String tooltip, @NotNull Icon icon, @NotNull AgentSelection forcedSelection) {
    super(title, tooltip, icon, forcedSelection);
  }

  @Override
  protected String getDelegatedActionId() {
    return "JRebel Executor";
  }
}
