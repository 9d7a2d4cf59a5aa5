/*
 * Toggles the connection to the selected broker: when its IDE agent is connected or a connect
 * request is pending the action disconnects, otherwise it connects. The same test sets the menu
 * text, description and icon in update and picks the progress title. The connect or disconnect
 * call runs in a background task, after which the broker view is reset.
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
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import org.jetbrains.annotations.NotNull;

public class ConnectAction extends BrokerWindowAction {

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) return;
        BrokerTreeNode target = ServiceViewActionUtils.getTarget(e, BrokerTreeNode.class);
        if (target == null) return;
        BrokerService service = ApplicationManager.getApplication().getService(BrokerService.class);
        if (target instanceof BrokerNode brokerNode) {
            // The title is chosen here, but the test is evaluated again inside the task, so a
            // state change in between can make the title and the actual operation differ.
            String title = isConnectRequested(brokerNode) ? "Disconnecting from JRebel Broker" : "Connecting to JRebel Broker";
            ProgressManager.getInstance().run(new Task.Backgroundable(project, title, false) {
                @Override
                public void run(@NotNull ProgressIndicator indicator) {
                    BrokerNode node = (BrokerNode) target;
                    if (isConnectRequested(brokerNode)) {
                        service.disconnectFromBroker(node.getBroker());
                    } else {
                        service.connectToBroker(node.getBroker());
                    }
                    // The refresh runs after the service call returns, so the view reflects the
                    // new connection state.
                    triggerBrokerUiRefresh(e.getProject());
                }
            });
        }
    }

    /**
     * True when connected or a connect is pending; either case means the next click should
     * disconnect.
     */
    private static boolean isConnectRequested(BrokerNode brokerNode) {
        return brokerNode.getBroker().getIdeAgent().isConnected() || brokerNode.getBroker().getIdeAgent().isConnectRequested();
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // super.update first sets enabled via enabledFor; the code below only adjusts text and
        // icon.
        super.update(e);
        BrokerTreeNode target = ServiceViewActionUtils.getTarget(e, BrokerTreeNode.class);
        if (target instanceof BrokerNode brokerNode) {
            if (isConnectRequested(brokerNode)) {
                e.getPresentation().setDescription("Disconnect");
                e.getPresentation().setText("Disconnect");
                e.getPresentation().setIcon(RebelImage.BROKER_MENU_DISCONNECT.getIcon());
            } else {
                e.getPresentation().setDescription("Connect");
                e.getPresentation().setText("Connect");
                e.getPresentation().setIcon(RebelImage.BROKER_MENU_CONNECT.getIcon());
            }
        }
    }

    @Override
    protected <T extends BrokerTreeNode> boolean enabledFor(@NotNull T target, @NotNull AnActionEvent e) {
        // Zone, JVM and module nodes leave the action disabled.
        return BrokerNode.class.isInstance(target);
    }
}
