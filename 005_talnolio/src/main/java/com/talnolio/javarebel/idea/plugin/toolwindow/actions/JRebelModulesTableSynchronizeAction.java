/*
 * Toolbar button that sends the selected module's changes through
 * IntellijFileEventProcessorManager.syncChanges, using the shared IdeRemoting instance and a
 * one-element module list. It is enabled only when the broker service lists no brokers, the module
 * is not disposed, and remote server support is enabled for that module.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class JRebelModulesTableSynchronizeAction extends JRebelModulesTableAction {
  /**
   * Looked up once, when this action instance is created, and reused by every enabled-state check.
   */
  BrokerService brokerService = ApplicationManager.getApplication().getService(BrokerService.class);

  @Override
  protected boolean isEnabled(@NotNull AnActionEvent anActionEvent, @NotNull Module module) {
    // Any registered broker disables the button, whatever the module's own settings are.
    if (!brokerService.getBrokers().isEmpty()) {
      return false;
    }

    // The disposed check comes before the module is wrapped, so a disposed module is never
    // queried.
    if (!module.isDisposed()) {
      IntellijIdeModule ideaModule = new IntellijIdeModule(module);
      return ideaModule.isRemoteServerSupportEnabled();
    }

    return false;
  }

  @Override
  public void perform(@NotNull AnActionEvent actionEvent, @NotNull Module module) {
    IntellijFileEventProcessorManager.getInstance()
        .syncChanges(IdeRemoting.getInstance(), Collections.singletonList(module));
  }
}
