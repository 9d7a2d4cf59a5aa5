// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.process;

import java.io.OutputStream;

public abstract class ProcessHandler {
    private volatile boolean started;
    public void startNotify() { started = true; }
    public boolean isStartNotified() { return started; }
    public abstract boolean isProcessTerminated();
    public abstract Integer getExitCode();
    public abstract OutputStream getProcessInput();
    public abstract void destroyProcess();
    /**
     * Returns at once, unlike IntelliJ.
     */
    public boolean waitFor() { return true; }
}
