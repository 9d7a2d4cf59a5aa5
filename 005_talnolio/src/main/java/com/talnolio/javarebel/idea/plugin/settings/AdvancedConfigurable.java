/*
 * Exposes an AdvancedSettingsEditor as an IDE settings page under the given display name.
 * createComponent builds the editor lazily and disposeUIResources drops it, so isModified, apply
 * and reset do nothing while no editor exists.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;

public class AdvancedConfigurable implements Configurable{

    private AdvancedSettingsEditor editor;
    private final String displayName;

    public AdvancedConfigurable(String displayName) {
        this.displayName = displayName;
    }

    @Nls
    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getHelpTopic() {
        return null;
    }

    @Override
    public JComponent createComponent() {
        return getEditor().getRootComponent();
    }

    /**
     * Creates the editor on first use only, so repeated createComponent calls return the same root
     * component until disposal.
     */
    private AdvancedSettingsEditor getEditor() {
        if (editor == null) {
            editor = new AdvancedSettingsEditor();
        }
        return editor;
    }

    @Override
    public boolean isModified() {
        return editor != null && editor.isModified();
    }

    @Override
    public void apply() throws ConfigurationException {
        // checkConfig runs before save, so if it throws, save is never reached.
        if (editor != null){
            editor.checkConfig();
            editor.save();
        }
    }

    @Override
    public void reset() {
        if (editor != null){
            editor.reset();
        }
    }

    @Override
    public void disposeUIResources() {
        if (editor != null){
            editor.dispose();
            // Clearing the field makes the next createComponent build a fresh editor.
            editor = null;
        }
    }
}
