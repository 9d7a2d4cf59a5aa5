// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import javax.swing.border.LineBorder;

public class SideBorder extends LineBorder {
    public static final int NONE = 0, LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, ALL = LEFT | TOP | RIGHT | BOTTOM;
    private final int sides;
    public SideBorder(Color color, int sides) {
        super(color, 1);
        this.sides = sides;
    }
    @Override public Insets getBorderInsets(Component c, Insets insets) {
        insets.set((sides & TOP) != 0 ? 1 : 0, (sides & LEFT) != 0 ? 1 : 0, (sides & BOTTOM) != 0 ? 1 : 0, (sides & RIGHT) != 0 ? 1 : 0);
        return insets;
    }
    @Override public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(getLineColor());
        if ((sides & TOP) != 0) g.drawLine(x, y, x + width - 1, y);
        if ((sides & LEFT) != 0) g.drawLine(x, y, x, y + height - 1);
        if ((sides & BOTTOM) != 0) g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        if ((sides & RIGHT) != 0) g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    }
}
