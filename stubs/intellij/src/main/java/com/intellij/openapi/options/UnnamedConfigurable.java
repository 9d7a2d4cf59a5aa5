// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface UnnamedConfigurable {
    JComponent createComponent();
    boolean isModified();
    void apply() throws ConfigurationException;
    default void reset() {}
    default void disposeUIResources() {}
}
