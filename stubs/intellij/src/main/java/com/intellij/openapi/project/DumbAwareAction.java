// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;
import javax.swing.Icon;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
    protected DumbAwareAction() {}
    protected DumbAwareAction(Icon icon) { super(icon); }
    protected DumbAwareAction(String text) { super(text); }
    protected DumbAwareAction(String text, String description, Icon icon) { super(text, description, icon); }
}
