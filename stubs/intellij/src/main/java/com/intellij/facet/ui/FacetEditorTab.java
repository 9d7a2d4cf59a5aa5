// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.facet.ui;

import com.intellij.facet.Facet;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.UnnamedConfigurable;
import javax.swing.JComponent;

public abstract class FacetEditorTab implements UnnamedConfigurable {
    public abstract String getDisplayName();
    @Override public abstract JComponent createComponent();
    @Override public abstract boolean isModified();
    @Override public void apply() throws ConfigurationException {}
    @Override public void reset() {}
    @Override public void disposeUIResources() {}
    public void onFacetInitialized(Facet facet) {}
    public void onTabEntering() {}
    public void onTabLeaving() {}
    public String getHelpTopic() { return null; }
}
