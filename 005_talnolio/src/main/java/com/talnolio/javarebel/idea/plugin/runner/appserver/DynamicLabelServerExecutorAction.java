/*
 * Server run action whose label is a fixed prefix followed by the full name of the agent currently
 * selected in the project's RebelAgentSelectionManager. The label is rebuilt on each update, and
 * the executor is looked up by id on each call.
 */
package com.talnolio.javarebel.idea.plugin.runner.appserver;

import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.talnolio.javarebel.idea.plugin.runner.RebelAgentSelectionManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class DynamicLabelServerExecutorAction extends AppServerRunActionBase {

  private static final Log log = Log.getInstance(DynamicLabelServerExecutorAction.class);

  private final String labelPrefix;
  private final String executorId;

  public DynamicLabelServerExecutorAction(final String labelPrefix, final String description, final Icon icon, final String executorId) {
    super(labelPrefix, description, icon);
    this.labelPrefix = labelPrefix;
    this.executorId = executorId;
  }

  @Override
  protected Executor getExecutor() {
    // The executor is fetched from the registry each time instead of being cached at construction.
    return ExecutorRegistry.getInstance().getExecutorById(executorId);
  }

  @Override
  public void update(@NotNull final AnActionEvent e) {
    // The base update runs first so visibility and enablement are set before the label is changed.
    super.update(e);

    // Without a project there is no service to ask, so the label keeps the text given to the
    // constructor.
    if (e.getProject() == null) {
      log.warn("Dynamic label action {} has no associated project", this);
    }
    else {
      final RebelAgentSelectionManager selectionProvider = e.getProject().getService(RebelAgentSelectionManager.class);
      e.getPresentation().setText(labelPrefix + selectionProvider.getSelection().fullName);
    }
  }
}
