// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui;

import com.intellij.openapi.ui.popup.Balloon;
import javax.swing.JComponent;

public class BalloonImpl implements Balloon {
    private final JComponent content;
    private boolean disposed;
    public BalloonImpl(JComponent content) { this.content = content; }
    public JComponent getContent() { return content; }
    /**
     * Nothing is ever on screen; hide only marks the balloon disposed, while the IDE's balloon
     * also removes its popup.
     */
    @Override public void hide() { dispose(); }
    @Override public boolean isDisposed() { return disposed; }
    @Override public void dispose() { disposed = true; }
}
