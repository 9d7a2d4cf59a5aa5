// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** A console of the stand-in host: a text area that keeps what was printed. */
public class ConsoleViewImpl implements ConsoleView {
    private final JTextArea text = new JTextArea();
    private final JScrollPane component = new JScrollPane(text);
    private boolean paused;
    private final Editor editor = new Editor() {
        @Override public JComponent getComponent() { return text; }
        @Override public boolean isDisposed() { return false; }
    };

    public ConsoleViewImpl(Project project, boolean viewer) { text.setEditable(!viewer); }

    /**
     * Content type is ignored here; IntelliJ styles text by it.
     */
    @Override public synchronized void print(String s, ConsoleViewContentType contentType) { text.append(s); }
    @Override public synchronized void clear() { text.setText(""); }
    @Override public void setOutputPaused(boolean value) { paused = value; }
    @Override public boolean isOutputPaused() { return paused; }
    @Override public JComponent getComponent() { return component; }
    public Editor getEditor() { return editor; }
    public synchronized String getText() { return text.getText(); }
    @Override public void dispose() {}
}
