// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui.components.panels;

import java.awt.*;

/** Lays components out top to bottom, each as wide as the container, with the given gap. */
public class VerticalLayout implements LayoutManager2 {
    public static final String TOP = "TOP";
    private final int gap;

    public VerticalLayout(int gap) { this.gap = gap; }
    /**
     * alignment is ignored and every component is stretched to full width, unlike the IDE's
     * layout.
     */
    public VerticalLayout(int gap, int alignment) { this.gap = gap; }

    /**
     * Constraints such as TOP are ignored; components go in container order.
     */
    @Override public void addLayoutComponent(Component comp, Object constraints) {}
    @Override public void addLayoutComponent(String name, Component comp) {}
    @Override public void removeLayoutComponent(Component comp) {}
    @Override public float getLayoutAlignmentX(Container target) { return 0f; }
    @Override public float getLayoutAlignmentY(Container target) { return 0f; }
    @Override public void invalidateLayout(Container target) {}
    @Override public Dimension maximumLayoutSize(Container target) { return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE); }
    @Override public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

    @Override public Dimension preferredLayoutSize(Container parent) {
        int w = 0, h = 0, n = 0;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) continue;
            Dimension d = c.getPreferredSize();
            w = Math.max(w, d.width);
            h += d.height + (n++ > 0 ? gap : 0);
        }
        Insets in = parent.getInsets();
        return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
    }

    @Override public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int y = in.top, width = parent.getWidth() - in.left - in.right;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) continue;
            int h = c.getPreferredSize().height;
            c.setBounds(in.left, y, width, h);
            y += h + gap;
        }
    }
}
