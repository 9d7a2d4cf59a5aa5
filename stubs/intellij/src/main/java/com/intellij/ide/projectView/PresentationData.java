// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ide.projectView;

import com.intellij.navigation.ItemPresentation;
import javax.swing.Icon;

public class PresentationData implements ItemPresentation {
    private String presentableText;
    private String tooltip;
    private Icon icon;

    public PresentationData() {}
    @Override public String getPresentableText() { return presentableText; }
    public void setPresentableText(String presentableText) { this.presentableText = presentableText; }
    public String getTooltip() { return tooltip; }
    public void setTooltip(String tooltip) { this.tooltip = tooltip; }
    @Override public Icon getIcon(boolean open) { return icon; }
    public void setIcon(Icon icon) { this.icon = icon; }
}
