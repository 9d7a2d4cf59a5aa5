package com.talnolio.javarebel.idea.plugin.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon drawn moved by dx, dy within a box that grows by the offset.
 */
public class OffsetIcon implements Icon {

  private final Icon icon;
  private final int dx;
  private final int dy;

  public OffsetIcon(Icon icon, int dx, int dy) {
    this.icon = icon;
    this.dx = dx;
    this.dy = dy;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    icon.paintIcon(c, g, x + dx, y + dy);
  }

  @Override
  public int getIconWidth() {
    // Either sign of the offset widens the box by the same amount. For example, a 16-pixel icon
    // with dx 4 or -4 reports a width of 20.
    return icon.getIconWidth() + Math.abs(dx);
  }

  @Override
  public int getIconHeight() {
    return icon.getIconHeight() + Math.abs(dy);
  }
}
