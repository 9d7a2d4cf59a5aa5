/*
 * Toolbar button that passes the selected module to JRebelFacetAction.createAndOpenFacet; because
 * isEnabled always returns true, it is enabled whenever any module row is selected.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;

import org.jetbrains.annotations.NotNull;

public class JRebelModulesTableOpenFacetAction extends JRebelModulesTableAction {

  @Override
  public void perform(@NotNull AnActionEvent actionEvent, @NotNull Module module) {
    JRebelFacetAction.createAndOpenFacet(module);
  }

  @Override
  boolean isEnabled(@NotNull AnActionEvent actionEvent, @NotNull Module module) {
    return true;
  }
}
