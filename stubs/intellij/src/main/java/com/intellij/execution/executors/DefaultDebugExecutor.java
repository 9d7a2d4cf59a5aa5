// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import javax.swing.Icon;

public class DefaultDebugExecutor extends Executor {
    public static final String EXECUTOR_ID = "Debug";
    public static Executor getDebugExecutorInstance() { return ExecutorRegistry.getInstance().getExecutorById(EXECUTOR_ID); }
    @Override public String getToolWindowId() { return "Debug"; }
    /**
     * Icons are null in this stub; IntelliJ returns real icons.
     */
    @Override public Icon getToolWindowIcon() { return null; }
    @Override public Icon getIcon() { return null; }
    @Override public Icon getDisabledIcon() { return null; }
    @Override public String getDescription() { return "Debug selected configuration"; }
    @Override public String getActionName() { return "Debug"; }
    @Override public String getId() { return EXECUTOR_ID; }
    @Override public String getStartActionText() { return "Debug"; }
    @Override public String getContextActionId() { return "DebugClass"; }
    @Override public String getHelpId() { return null; }
}
