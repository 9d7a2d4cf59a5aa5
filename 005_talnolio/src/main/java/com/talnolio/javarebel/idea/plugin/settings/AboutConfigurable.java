/*
 * Exposes the read-only about panel as a settings page. The panel is built lazily by
 * createComponent and reused, and the page never reports changes, so apply and reset have nothing
 * to do.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class AboutConfigurable implements Configurable {

    private final String displayName;
    private AboutEditor editor;

    public AboutConfigurable(String displayName) {
        this.displayName = displayName;
    }

    @Nls
    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    @Override
    public String getHelpTopic() {
        return null;
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        // The editor is created on the first request and kept, even through disposeUIResources, so
        // later calls return the same panel.
        if (editor == null)
            editor = new AboutEditor();
        return editor.getRootComponent();
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void apply() {
        // nothing to apply
    }

    @Override
    public void reset() {
        // nothing to reset
    }

    @Override
    public void disposeUIResources() {
    }

}
