// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui.components.labels;

import javax.swing.Icon;
import javax.swing.JLabel;

public class LinkLabel<T> extends JLabel {
    private LinkListener<T> listener;
    private T linkData;

    public LinkLabel() {}
    public LinkLabel(String text, Icon icon) { super(text, icon, LEFT); }
    public LinkLabel(String text, Icon icon, LinkListener<T> listener) { this(text, icon, listener, null); }
    /**
     * A mouse click does nothing here; only doClick reaches the listener, unlike the IDE's label.
     */
    public LinkLabel(String text, Icon icon, LinkListener<T> listener, T data) {
        super(text, icon, LEFT);
        this.listener = listener;
        this.linkData = data;
    }
    public void setListener(LinkListener<T> listener, T data) { this.listener = listener; this.linkData = data; }
    public void doClick() { if (listener != null) listener.linkSelected(this, linkData); }
    @Override public String toString() { return "LinkLabel[" + getText() + "," + getIcon() + "]"; }
}
