/*
 * Receives versioned messages and per-module repaint requests from the table model.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

public interface MessageShower {
    void showMessage(String message, long versionId);
    void repaintModuleInfo(com.intellij.openapi.module.Module module);
}
