/*
 * Starts an application server configuration with an executor chosen by the subclass. The action
 * is enabled only when the server is stopped and a runner exists for that executor; running it
 * goes through ProgramRunnerUtil.
 */
package com.talnolio.javarebel.idea.plugin.runner.appserver;

import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.javaee.appServers.run.configuration.CommonStrategy;
import com.intellij.javaee.view.ServerProcessState;
import com.intellij.javaee.view.ServersConfigManager;
import com.intellij.openapi.util.NlsActions;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class AppServerRunActionBase extends AppServerActionBase {
  protected AppServerRunActionBase() {
  }

  protected AppServerRunActionBase(@NlsActions.ActionText String text, @NlsActions.ActionDescription String description, Icon icon) {
    super(text, description, icon);
  }

  @Override
  protected boolean isEnabled(@NotNull RunnerAndConfigurationSettings settings) {
    // getTargetSettings only yields settings whose configuration is a CommonStrategy, so this cast
    // matches what reaches here.
    final CommonStrategy server = (CommonStrategy)settings.getConfiguration();
    final ServersConfigManager serversManager = ServersConfigManager.getInstance(server.getProject());

    // Both conditions must hold: a running or starting server disables the action, and so does an
    // executor that no runner supports for this configuration.
    return serversManager.getServerProcessState(server) == ServerProcessState.STOPPED
        && ProgramRunner.getRunner(getExecutor().getId(), settings.getConfiguration()) != null;
  }

  @Override
  protected void doActionPerformed(@NotNull RunnerAndConfigurationSettings settings) {
    ProgramRunnerUtil.executeConfiguration(settings, getExecutor());
  }

  protected abstract Executor getExecutor();
}
