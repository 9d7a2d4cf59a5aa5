// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util.ui;

import java.awt.Color;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class JBUI {
    /**
     * Returns its argument unchanged, unlike the real JBUI, which multiplies by the UI scale
     * factor.
     */
    public static int scale(int i) { return i; }
    public static float scale(float f) { return f; }

    public static final class Borders {
        private Borders() {}
        public static Border empty() { return new EmptyBorder(0, 0, 0, 0); }
        public static Border empty(int top, int left, int bottom, int right) { return new EmptyBorder(top, left, bottom, right); }
        public static Border empty(int offsets) { return new EmptyBorder(offsets, offsets, offsets, offsets); }
    }

    public static final class CurrentTheme {
        private CurrentTheme() {}
        public static final class Banner {
            private Banner() {}
            public static final Color INFO_BORDER_COLOR = new com.intellij.ui.JBColor(0xc5d5f1, 0x2e436e);
            public static final Color INFO_BACKGROUND = new com.intellij.ui.JBColor(0xf5f8fe, 0x25324d);
        }
    }
}
