/*
 * Opens the IDE settings dialog for the current project with the page of the given Configurable
 * class selected; subclasses fix that class through their constructor.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;

public class AbstractOpenSettingsAction<T extends Configurable> extends AnAction {

  private final Class<T> pageToSelect;

  protected AbstractOpenSettingsAction(Class<T> pageToSelect) {
    this.pageToSelect = pageToSelect;
  }

  @Override
  public void actionPerformed(final AnActionEvent e) {
    ShowSettingsUtil.getInstance().showSettingsDialog(e.getProject(), pageToSelect);
  }
}
