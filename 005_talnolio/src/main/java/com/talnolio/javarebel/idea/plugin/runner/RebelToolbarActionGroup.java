/*
 * Toolbar group holding an agent selection combo box and an action that synchronizes all modules
 * with a remote server. Both are created once per group instance and returned on every call.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.talnolio.javarebel.idea.plugin.actions.SynchronizeProjectAction;
import com.talnolio.javarebel.idea.plugin.runner.selection.JXRComboBoxAction;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RebelToolbarActionGroup extends ActionGroup {

    private AnAction[] children = {
            new JXRComboBoxAction("Select Rebel Agents"),
            new SynchronizeProjectAction("JRebel: synchronize project with remote server",
                    "Synchronizes all modules at once",
                    RebelImage.PYRAMID_CLOUD.getIcon())
    };

    @Override
    public @NotNull AnAction[] getChildren(@Nullable AnActionEvent anActionEvent) {
        return children;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // Presentation updates for this group run on a background thread.
        return ActionUpdateThread.BGT;
    }

}
