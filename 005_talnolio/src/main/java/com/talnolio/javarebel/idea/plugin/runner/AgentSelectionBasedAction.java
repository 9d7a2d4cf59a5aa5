package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.talnolio.javarebel.idea.plugin.util.IntellijVersionUtil;

import java.lang.reflect.Method;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Optionally forces the project's agent selection and then runs another registered action, so one
 * action class can stand for each agent combination.
 */
public abstract class AgentSelectionBasedAction extends AnAction {
    public static final Log log = Log.getInstance(AgentSelectionBasedAction.class);
    private AgentSelection forcedSelection;

    /**
     * Creates the action without explicit presentation settings.
     *
     * @param forcedSelection The AgentSelection to set before delegating, or null to keep the current one.
     */
    protected AgentSelectionBasedAction(AgentSelection forcedSelection) {
        this.forcedSelection = forcedSelection;
    }

    /**
     * Injects action properties - title, tooltip and icon
     * @param title See {@link AnAction#AnAction(String, String, Icon)}.
     * @param tooltip See {@link AnAction#AnAction(String, String, Icon)}.
     * @param icon See {@link AnAction#AnAction(String, String, Icon)}.
     * @param forcedSelection The AgentSelection to set before delegating, or null to keep the current one.
     */
    public AgentSelectionBasedAction(@NotNull String title, @NotNull String tooltip, @NotNull Icon icon,
                                     @Nullable AgentSelection forcedSelection) {
        super(title, tooltip, icon);
        this.forcedSelection = forcedSelection;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        if (forcedSelection != null) {
            log.debug("Action '{}' forcing project '{}' rebels selection to '{}'", e.getPresentation().getText(), e.getProject(),
                    forcedSelection);
            // The selection is stored before the delegate runs, so the delegate already sees the
            // forced agents.
            RebelAgentSelectionManager.getInstance(e.getProject()).setSelection(forcedSelection);
        }

        AnAction executorAction = e.getActionManager().getAction(getDelegatedActionId());
        if (executorAction != null) {
            log.debug("Running executor action '{}'", getDelegatedActionId());
            try {
                // From 242 onward the call goes through ActionWrapperUtil with this action as the
                // wrapper; that class is looked up reflectively so the plugin still loads on IDEs
                // that lack it.
                if (IntellijVersionUtil.isNewerThan("242.0.0")) {
                    // Newer IDE versions: delegate through ActionWrapperUtil, looked up reflectively
                    Class.forName("com.intellij.openapi.actionSystem.ActionWrapperUtil")
                            .getDeclaredMethod("actionPerformed", AnActionEvent.class, AnAction.class, AnAction.class)
                            .invoke(null, e, this, executorAction);
                } else {
                    // Older IDE versions: call the delegate's actionPerformed directly
                    // getMethod only finds public methods; setAccessible is needed when the
                    // delegate's class itself is not public.
                    Method actionPerformedMethod = executorAction.getClass().getMethod("actionPerformed", AnActionEvent.class);
                    actionPerformedMethod.setAccessible(true);
                    actionPerformedMethod.invoke(executorAction, e);
                }
            } catch (ReflectiveOperationException ex) {
                // Reflection failures, including a missing ActionWrapperUtil, are rethrown
                // unchecked rather than being silently ignored.
                throw new RuntimeException(ex);
            }
        } else {
            // A missing delegate is only logged, so the action does nothing.
            log.error("Executor action '{}' not found, can't run with rebel agents",
                    getDelegatedActionId());
        }
    }

    /**
     * Gets the ID of the action to delegate the processing of the current action
     */
    protected abstract String getDelegatedActionId();
}
