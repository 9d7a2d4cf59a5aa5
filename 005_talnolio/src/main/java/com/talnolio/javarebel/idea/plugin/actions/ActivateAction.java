/*
 * Opens the license activation UI by building an ActivationConfigurable and showing it, either
 * from this action with no parent component or starting tab, or from other code through the static
 * open method.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.settings.ActivationConfigurable;

import java.awt.Component;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;

/**
 * Action to trigger license activation dialog from arbitrary parts of IDEA UI.
 */
public class ActivateAction extends AnAction {

  @Override
  public void actionPerformed(final AnActionEvent e) {
    open(e.getProject(), null, null);
  }

  public static void open(@Nullable Project project, @Nullable Component parentComponent, @Nullable TabsController.Page page) {
    // A fresh configurable is built on every call, so this class keeps no state between openings.
    ActivationConfigurable configurable = new ActivationConfigurable();
    configurable.show(project, parentComponent, page);
  }
}
