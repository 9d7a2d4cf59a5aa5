// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.ui;

public interface ConsoleView extends ExecutionConsole {
    void print(String text, ConsoleViewContentType contentType);
    void clear();
    void setOutputPaused(boolean value);
    boolean isOutputPaused();
}
