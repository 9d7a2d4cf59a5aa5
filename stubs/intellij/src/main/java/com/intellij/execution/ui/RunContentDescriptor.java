// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

public class RunContentDescriptor {
    private final ProcessHandler processHandler;
    private final String displayName;
    public RunContentDescriptor(ProcessHandler processHandler, String displayName) {
        this.processHandler = processHandler;
        this.displayName = displayName;
    }
    public ProcessHandler getProcessHandler() { return processHandler; }
    public String getDisplayName() { return displayName; }
}
