// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util.ui;

import java.awt.Insets;

public class JBInsets extends Insets {
    public JBInsets(int top, int left, int bottom, int right) { super(top, left, bottom, right); }
    /**
     * Unscaled here; the real JBInsets scales the values.
     */
    public static JBInsets create(int top, int left) { return new JBInsets(top, left, top, left); }
}
