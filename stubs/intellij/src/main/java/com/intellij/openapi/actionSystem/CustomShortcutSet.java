// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public class CustomShortcutSet implements ShortcutSet {
    private final KeyStroke[] keyStrokes;
    public CustomShortcutSet(KeyStroke... keyStrokes) { this.keyStrokes = keyStrokes; }
    public KeyStroke[] getKeyStrokes() { return keyStrokes; }
}
