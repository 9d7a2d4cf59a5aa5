// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui.components;

import java.awt.LayoutManager;

public class JBPanelWithEmptyText extends JBPanel<JBPanelWithEmptyText> {
    private String emptyText = "";
    public JBPanelWithEmptyText() {}
    public JBPanelWithEmptyText(LayoutManager layout) { super(layout); }
    /**
     * The text is only stored and never painted, unlike the IDE's panel.
     */
    public JBPanelWithEmptyText withEmptyText(String text) { emptyText = text; return this; }
    public String getEmptyTextValue() { return emptyText; }
}
