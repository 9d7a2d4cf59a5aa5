/*
 * Dashboard action that runs with the executor registered under a stored id. On each update it
 * relabels itself as the stored prefix followed by the full name of the project's current agent
 * selection. The executor is looked up by id on every getExecutor call instead of being kept.
 */
package com.talnolio.javarebel.idea.plugin.runner.dashboard;

import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.execution.dashboard.actions.ExecutorAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.talnolio.javarebel.idea.plugin.runner.RebelAgentSelectionManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class DynamicLabelServiceExecutorAction extends ExecutorAction {

  private static final Log log = Log.getInstance(DynamicLabelServiceExecutorAction.class);

  private final String labelPrefix;
  private final String executorId;

  public DynamicLabelServiceExecutorAction(String labelPrefix, String description, Icon icon, String executorId) {
    super(labelPrefix, description, icon);
    this.labelPrefix = labelPrefix;
    this.executorId = executorId;
  }

  @Override
  protected Executor getExecutor() {
    return ExecutorRegistry.getInstance().getExecutorById(executorId);
  }

  @Override
  protected void update(@NotNull AnActionEvent e, boolean isRunning) {
    // Without a project there is no selection service to ask, so the text keeps its previous value
    // and only a warning is logged.
    if (e.getProject() == null) {
      log.warn("Dynamic label action {} has no associated project", this);
      return;
    }

    RebelAgentSelectionManager selectionProvider = e.getProject().getService(RebelAgentSelectionManager.class);
    // No separator is inserted, so a prefix "Run with " and a full name "X" give "Run with X".
    e.getPresentation().setText(labelPrefix +
        selectionProvider.getSelection().fullName
    );
  }
}
