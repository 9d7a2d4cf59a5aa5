// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EditorNotificationPanel extends JPanel {
    public enum Status { Info, Success, Warning, Error, Promo }

    protected final JLabel myLabel = new JLabel();
    private final JPanel links = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final Status status;

    /**
     * The status is only stored; no background colour comes from it, unlike the IDE's panel.
     */
    public EditorNotificationPanel(Status status) {
        super(new BorderLayout());
        this.status = status;
        add(myLabel, BorderLayout.CENTER);
        add(links, BorderLayout.EAST);
    }

    public Status getStatus() { return status; }
    public EditorNotificationPanel text(String text) { setText(text); return this; }
    public void setText(String text) { myLabel.setText(text); }
    public String getText() { return myLabel.getText(); }

    public com.intellij.ui.components.labels.LinkLabel<?> createActionLabel(String text, Runnable action) {
        com.intellij.ui.components.labels.LinkLabel<Object> label = new com.intellij.ui.components.labels.LinkLabel<>(text, null, (l, o) -> action.run());
        links.add(label);
        return label;
    }
}
