/*
 * Deletes the broker behind the selected broker node, saves the broker configuration so the
 * removal persists, and resets the broker view. Unlike adding, the work runs directly on the
 * calling thread with no background task. Only broker nodes enable the action.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.action;

import com.intellij.execution.services.ServiceViewActionUtils;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerConfiguration;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerNode;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerTreeNode;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class DeleteAction extends BrokerWindowAction {

    private static final Log log = Log.getInstance(DeleteAction.class);

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) return;
        BrokerTreeNode target = ServiceViewActionUtils.getTarget(e, BrokerTreeNode.class);
        if (target instanceof BrokerNode) {
            BrokerService service = ApplicationManager.getApplication().getService(BrokerService.class);
            BrokerNode node = (BrokerNode) target;
            // The connection state is logged before deletion, while the broker is still
            // registered.
            logBrokerConnectionState(node);
            service.deleteBroker(node.getBroker());
            // Saving after deleteBroker writes out the list without the removed broker; the view
            // is refreshed last so it reads the updated list.
            BrokerConfiguration.save();
            triggerBrokerUiRefresh(project);
        }
    }

    @Override
    protected <T extends BrokerTreeNode> boolean enabledFor(@NotNull T target, @NotNull AnActionEvent e) {
        // Zone, JVM and module nodes leave deletion disabled.
        return BrokerNode.class.isInstance(target);
    }

    private static void logBrokerConnectionState(BrokerNode node) {
        log.info("broker connection state: " + node.getBroker().getConnectionState());
    }
}
