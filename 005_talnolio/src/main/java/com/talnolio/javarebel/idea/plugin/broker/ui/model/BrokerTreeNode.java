package com.talnolio.javarebel.idea.plugin.broker.ui.model;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;

/**
 * A node shown in the Broker tree view.
 */
public interface BrokerTreeNode {

    /**
     * Name shown for the node in the tree.
     */
    String getDisplayName();

    /**
     * Refreshes the node's console text and presentation.
     */
    void updateContent();

    ConsoleView getConsoleComponent(Project project);
}
