/*
 * Settings page wrapper around a BrokerURLPanel that is built from an initial server URL and auth
 * token. The page shows the panel's root component. Callers read the edited values back through
 * getBrokerUrl and getBrokerAuthToken, since apply, reset and isModified do nothing here.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.addform;

import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class BrokerConfigurable implements Configurable {

    private final String displayName;
    private final BrokerURLPanel editor;

    public BrokerConfigurable(final String displayName, final String serverUrl, final String authToken) {
        this.displayName = displayName;
        this.editor = new BrokerURLPanel(serverUrl, authToken);
    }

    @Nls
    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    @Nullable
    @Override
    public String getHelpTopic() {
        return null;
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        return editor.getRootComponent();
    }

    @Override
    public boolean isModified() {
        // Always reports no pending change, so the settings framework never calls apply for this
        // page; the values are pulled through the getters below instead.
        return false;
    }

    @Override
    public void apply() { }

    @Override
    public void reset() { }

    @Override
    public void disposeUIResources() { }

    public String getBrokerUrl() {
        return this.editor.getServerUrl();
    }

    public String getBrokerAuthToken() {
        return this.editor.getAuthToken();
    }
}
