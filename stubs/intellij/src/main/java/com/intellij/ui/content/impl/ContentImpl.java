// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui.content.impl;

import com.intellij.ui.content.Content;
import javax.swing.JComponent;

public class ContentImpl implements Content {
    private final JComponent component;
    private String displayName;
    private final boolean closeable;

    /**
     * The pinnable flag becomes closeable here; the IDE keeps them apart, closeable by default.
     */
    public ContentImpl(JComponent component, String displayName, boolean isPinnable) {
        this.component = component;
        this.displayName = displayName;
        this.closeable = isPinnable;
    }

    @Override public JComponent getComponent() { return component; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String displayName) { this.displayName = displayName; }
    @Override public boolean isCloseable() { return closeable; }
    @Override public void dispose() {}
}
