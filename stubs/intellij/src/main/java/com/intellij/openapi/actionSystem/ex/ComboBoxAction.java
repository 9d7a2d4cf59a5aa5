// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import javax.swing.JComponent;

public abstract class ComboBoxAction extends AnAction {
    private String popupTitle;

    protected ComboBoxAction() {}

    protected abstract DefaultActionGroup createPopupActionGroup(JComponent button);
    /**
     * Does nothing here; the platform opens the popup group.
     */
    @Override public void actionPerformed(AnActionEvent e) {}
    public void setPopupTitle(String popupTitle) { this.popupTitle = popupTitle; }
    public String getPopupTitle() { return popupTitle; }
}
