// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.dashboard.actions;

import com.intellij.execution.Executor;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import javax.swing.Icon;

public abstract class ExecutorAction extends DumbAwareAction {
    protected ExecutorAction() {}
    protected ExecutorAction(String text, String description, Icon icon) { super(text, description, icon); }

    protected abstract Executor getExecutor();
    @Override public void update(AnActionEvent e) { update(e, false); }
    protected void update(AnActionEvent e, boolean running) {}
    /**
     * Does nothing here; IntelliJ runs the selected configurations.
     */
    @Override public void actionPerformed(AnActionEvent e) {}
}
