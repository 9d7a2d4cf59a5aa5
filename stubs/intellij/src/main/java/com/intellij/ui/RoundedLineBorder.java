// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui;

import java.awt.Color;
import javax.swing.border.LineBorder;

public class RoundedLineBorder extends LineBorder {
    private final int arcSize;
    public RoundedLineBorder(Color color, int arcSize, int thickness) {
        // arcSize is only stored; corners get LineBorder's own fixed rounding.
        super(color, thickness, true);
        this.arcSize = arcSize;
    }
    public int getArcSize() { return arcSize; }
}
