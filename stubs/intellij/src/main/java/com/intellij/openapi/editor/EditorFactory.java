// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.editor;

public class EditorFactory {
    private static final EditorFactory INSTANCE = new EditorFactory();
    public static EditorFactory getInstance() { return INSTANCE; }
    /**
     * Does nothing here; IntelliJ disposes the editor.
     */
    public void releaseEditor(Editor editor) {}
}
