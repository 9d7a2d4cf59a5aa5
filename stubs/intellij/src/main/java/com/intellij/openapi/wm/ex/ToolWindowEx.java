// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindow;
import javax.swing.JComponent;

public interface ToolWindowEx extends ToolWindow {
    JComponent getDecorator();
}
