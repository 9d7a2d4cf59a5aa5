// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

public abstract class CommandProcessor {
    private static final CommandProcessor INSTANCE = new CommandProcessor() {
        // Runs the command directly here; IntelliJ also records it as a named undoable command.
        @Override public void executeCommand(Project project, Runnable command, String name, Object groupId, UndoConfirmationPolicy policy) {
            command.run();
        }
    };
    public static CommandProcessor getInstance() { return INSTANCE; }
    public abstract void executeCommand(Project project, Runnable command, String name, Object groupId, UndoConfirmationPolicy confirmationPolicy);
}
