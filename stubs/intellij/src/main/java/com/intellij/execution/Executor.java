// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution;

import javax.swing.Icon;

public abstract class Executor {
    public abstract String getToolWindowId();
    public abstract Icon getToolWindowIcon();
    public abstract Icon getIcon();
    public abstract Icon getDisabledIcon();
    public abstract String getDescription();
    public abstract String getActionName();
    public abstract String getId();
    public abstract String getStartActionText();
    public abstract String getContextActionId();
    public abstract String getHelpId();
}
