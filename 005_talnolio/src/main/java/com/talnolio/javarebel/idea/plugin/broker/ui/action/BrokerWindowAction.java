/*
 * Base for actions in the broker service view. update resolves the selected BrokerTreeNode and
 * asks the subclass hook enabledFor whether to enable the action; the hook enables everything by
 * default. Subclasses call triggerBrokerUiRefresh after changing broker state so the view rebuilds
 * its tree.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.action;

import com.intellij.execution.services.ServiceEventListener;
import com.intellij.execution.services.ServiceViewActionUtils;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.broker.ui.BrokerServiceViewContributor;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BrokerWindowAction extends DumbAwareAction {

    protected <T extends BrokerTreeNode> boolean enabledFor(@NotNull T target, @NotNull AnActionEvent e) {
        return true;
    }

    @Override
    public void update(@NotNull final AnActionEvent e) {
        BrokerTreeNode target = ServiceViewActionUtils.getTarget(e, BrokerTreeNode.class);
        // With no broker tree node selected, the presentation is left as the platform set it.
        if (target == null) return;
        boolean enabled = enabledFor(target, e);
        e.getPresentation().setEnabled(enabled);
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // BGT runs update on a background thread, so enabledFor overrides must not touch Swing
        // components.
        return ActionUpdateThread.BGT;
    }

    protected static void triggerBrokerUiRefresh(@Nullable Project project) {
        if (project == null) return;
        // A reset event for the contributor class asks the services view to reload every broker
        // node rather than patch one.
        project.getMessageBus().syncPublisher(ServiceEventListener.TOPIC).handle(ServiceEventListener.ServiceEvent.createResetEvent(BrokerServiceViewContributor.class));
    }

}
