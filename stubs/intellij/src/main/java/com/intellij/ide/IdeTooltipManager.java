// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ide;

import java.awt.Color;

public class IdeTooltipManager {
    private static final IdeTooltipManager INSTANCE = new IdeTooltipManager();
    public static IdeTooltipManager getInstance() { return INSTANCE; }
    public Color getTextForeground(boolean awtTooltip) { return com.intellij.util.ui.UIUtil.getLabelForeground(); }
    public Color getLinkForeground(boolean awtTooltip) { return com.intellij.ui.JBColor.BLUE; }
}
