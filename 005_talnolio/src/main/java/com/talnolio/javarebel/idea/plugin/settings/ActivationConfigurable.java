package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.project.Project;

import java.awt.Component;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;

/**
 * Opens the licence activation dialog on the given page.
 */
public class ActivationConfigurable {

  /**
   * Any argument may be null. All three are passed to ActivationDialogController unchanged.
   */
  public void show(@Nullable Project project, @Nullable Component parentComponent, @Nullable TabsController.Page page) {
    ActivationDialogController.showDialog(project, parentComponent, page);
  }
}
