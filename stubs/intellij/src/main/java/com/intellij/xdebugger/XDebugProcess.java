// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.xdebugger;

public abstract class XDebugProcess {
    private final XDebugSession session;
    protected XDebugProcess(XDebugSession session) { this.session = session; }
    public final XDebugSession getSession() { return session; }
}
