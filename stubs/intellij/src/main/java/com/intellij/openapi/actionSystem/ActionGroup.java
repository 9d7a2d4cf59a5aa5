// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class ActionGroup extends AnAction {
    private boolean popup;

    public ActionGroup() {}
    public ActionGroup(String shortName, boolean popup) { super(shortName); this.popup = popup; }
    public ActionGroup(String text, String description, Icon icon) { super(text, description, icon); }

    public abstract AnAction[] getChildren(AnActionEvent e);
    public boolean isPopup() { return popup; }
    public void setPopup(boolean popup) { this.popup = popup; }
    @Override public void actionPerformed(AnActionEvent e) {}
}
