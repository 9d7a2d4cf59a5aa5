// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util.ui;

import java.awt.Dimension;

public class JBDimension extends Dimension {
    /**
     * Unscaled here; the real JBDimension scales both sides by the UI scale.
     */
    public JBDimension(int width, int height) { super(width, height); }
    public static JBDimension create(Dimension from) { return new JBDimension(from.width, from.height); }
}
