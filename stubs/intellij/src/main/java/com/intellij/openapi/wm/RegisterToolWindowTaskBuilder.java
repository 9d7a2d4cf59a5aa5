// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.wm;

import javax.swing.Icon;

public final class RegisterToolWindowTaskBuilder {
    public final String id;
    public ToolWindowAnchor anchor = ToolWindowAnchor.BOTTOM;
    public boolean sideTool;
    public boolean canCloseContent = true;
    public Icon icon;
    public ToolWindowFactory contentFactory;
    public String stripeTitle;

    public RegisterToolWindowTaskBuilder(String id) { this.id = id; }
}
