// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.wm.impl.content;

public final class ToolWindowContentUi {
    public static final Object DONT_HIDE_TOOLBAR_IN_HEADER = "DontHideToolbarInHeader";
    private ToolWindowContentUi() {}
}
