/*
 * Base for run dashboard actions that only apply to application server run configurations. update
 * hides the action unless the targeted dashboard node holds a CommonStrategy configuration, and
 * enables it only when isEnabled also agrees. actionPerformed resolves the same settings again and
 * passes them to doActionPerformed, which subclasses implement.
 */
package com.talnolio.javarebel.idea.plugin.runner.appserver;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.dashboard.RunDashboardRunConfigurationNode;
import com.intellij.execution.services.ServiceViewActionUtils;
import com.intellij.javaee.appServers.run.configuration.CommonStrategy;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.util.NlsActions;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AppServerActionBase extends DumbAwareAction {
  protected AppServerActionBase() {
  }

  protected AppServerActionBase(@NlsActions.ActionText String text, @NlsActions.ActionDescription String description, Icon icon) {
    super(text, description, icon);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    final RunnerAndConfigurationSettings settings = getTargetSettings(e);
    final boolean visible = settings != null;
    e.getPresentation().setVisible(visible);
    // The && short-circuits, so isEnabled is never called with null settings.
    e.getPresentation().setEnabled(visible && isEnabled(settings));
  }

  /**
   * Default hook: any visible action is enabled; subclasses narrow this.
   */
  protected boolean isEnabled(@NotNull RunnerAndConfigurationSettings settings) {
    return true;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final RunnerAndConfigurationSettings settings = getTargetSettings(e);
    // The target is resolved again at click time, and nothing happens if it no longer resolves.
    if (settings != null) {
      doActionPerformed(settings);
    }
  }

  protected abstract void doActionPerformed(@NotNull RunnerAndConfigurationSettings settings);

  @Nullable
  static RunnerAndConfigurationSettings getTargetSettings(@NotNull AnActionEvent e) {
    final RunDashboardRunConfigurationNode runConfigurationNode =
        ServiceViewActionUtils.getTarget(e, RunDashboardRunConfigurationNode.class);
    if (runConfigurationNode == null) { return null; }

    final RunnerAndConfigurationSettings settings = runConfigurationNode.getConfigurationSettings();
    return settings.getConfiguration() instanceof CommonStrategy ? settings : null;
  }
}
