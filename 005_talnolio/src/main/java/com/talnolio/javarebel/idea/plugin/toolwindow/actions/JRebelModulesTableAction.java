/*
 * Base class for toolbar buttons that act on the module selected in the modules table. Both the
 * click handler and the enabled-state update read the selection from the button's context
 * component, and subclasses supply perform and isEnabled for that module. When no module row is
 * selected, or the context component is not a JRebelModulesTable, a click does nothing and the
 * button is disabled.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.intellij.ui.AnActionButton;
import com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.JRebelModulesTable;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public abstract class JRebelModulesTableAction extends AnActionButton {

  @Override
  public final void actionPerformed(@NotNull AnActionEvent anActionEvent) {
    // perform is reached only with a present module, so subclasses never see an empty selection.
    getSelectedModule().ifPresent(module -> perform(anActionEvent, module));
  }

  Optional<Module> getSelectedModule() {
    Object component = getContextComponent();
    if (component instanceof JRebelModulesTable) {
      return ((JRebelModulesTable)component).getSelectedModule();
    } else {
      return Optional.empty();
    }
  }

  public abstract void perform(@NotNull AnActionEvent anActionEvent, @NotNull Module module);

  @Override
  public final void updateButton(@NotNull AnActionEvent actionEvent) {
    // The superclass update runs first, so the enabled flag set below is the final value.
    super.updateButton(actionEvent);
    Optional<Module> module = getSelectedModule();
    if (module.isPresent()) {
      actionEvent.getPresentation().setEnabled(isEnabled(actionEvent, module.get()));
    } else {
      actionEvent.getPresentation().setEnabled(false);
    }
  }

  public ActionUpdateThread getActionUpdateThread() {
    // Button updates are evaluated on the background thread rather than the UI thread.
    return ActionUpdateThread.BGT;
  }

  abstract boolean isEnabled(@NotNull AnActionEvent actionEvent, @NotNull Module module);
}
