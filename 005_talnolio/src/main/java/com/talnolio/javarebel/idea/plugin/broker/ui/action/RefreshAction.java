/*
 * Reloads data for the node selected in the service view on a background task. When the node is a
 * broker, it first logs the connection state, asks BrokerService to refresh that broker and
 * triggers a broker UI refresh. For every node type it then asks the node to update its content.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.action;

import com.intellij.execution.services.ServiceViewActionUtils;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerNode;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerTreeNode;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RefreshAction extends BrokerWindowAction {

  private static final Log log = Log.getInstance(RefreshAction.class);

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) {
      return;
    }
    BrokerTreeNode target = ServiceViewActionUtils.getTarget(e, BrokerTreeNode.class);
    if (target == null) {
      // No agent/module is selected in service view
      return;
    }
    // The service is looked up on the calling thread and captured by the background task.
    BrokerService service = ApplicationManager.getApplication().getService(BrokerService.class);
    ProgressManager.getInstance().run(new Task.Backgroundable(project, "Refreshing JRebel Broker Data", false) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        // Only broker nodes contact BrokerService. Other tree nodes skip straight to
        // updateContent.
        if (target instanceof BrokerNode) {
          BrokerNode node = (BrokerNode) target;
          logBrokerConnectionState(node);

          service.refreshBroker(node.getBroker());
          triggerBrokerUiRefresh(e.getProject());
        }
        // This runs for every target and comes after the broker refresh, so a broker node rebuilds
        // its content from the freshly loaded data.
        target.updateContent();
      }
    });
  }

  private static void logBrokerConnectionState(BrokerNode node) {
    log.info("broker connection state: " + node.getBroker().getConnectionState());
  }
}
