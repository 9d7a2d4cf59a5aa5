// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class AnActionButton extends AnAction {
    private JComponent contextComponent;

    public AnActionButton() {}
    public AnActionButton(String text) { super(text); }
    public AnActionButton(String text, String description, Icon icon) { super(text, description, icon); }

    public void updateButton(AnActionEvent e) {}
    @Override public final void update(AnActionEvent e) {
        updateButton(e);
    }
    public final JComponent getContextComponent() { return contextComponent; }
    public final void setContextComponent(JComponent contextComponent) { this.contextComponent = contextComponent; }
}
