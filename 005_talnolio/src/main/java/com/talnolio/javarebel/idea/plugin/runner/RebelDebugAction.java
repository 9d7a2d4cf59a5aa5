/*
 * Debug action bound to an agent selection, JREBEL by default or a forced one, delegating to the
 * action with id "JRebel Debug".
 */
package com.talnolio.javarebel.idea.plugin.runner;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class RebelDebugAction extends AgentSelectionBasedAction {

  public RebelDebugAction() {
    super(AgentSelection.JREBEL);
  }

  public RebelDebugAction(@NotNull String title, @NotNull String tooltip, @NotNull Icon icon, @NotNull AgentSelection forcedSelection) {
    super(title, tooltip, icon, forcedSelection);
  }

  @Override
  protected String getDelegatedActionId() {
    return "JRebel Debug";
  }
}
