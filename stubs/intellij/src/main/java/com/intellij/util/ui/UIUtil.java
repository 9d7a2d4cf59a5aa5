// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Font;
import javax.swing.UIManager;

public class UIUtil {
    public enum FontSize { NORMAL, SMALL, MINI }

    public static Font getLabelFont() {
        Font f = UIManager.getFont("Label.font");
        return f != null ? f : new Font(Font.DIALOG, Font.PLAIN, 13);
    }
    public static Font getLabelFont(FontSize size) {
        Font f = getLabelFont();
        switch (size) {
            case SMALL: return f.deriveFont(Math.max(f.getSize2D() - 2f, 11f));
            case MINI: return f.deriveFont(Math.max(f.getSize2D() - 4f, 9f));
            default: return f;
        }
    }
    public static Color getLabelForeground() {
        Color c = UIManager.getColor("Label.foreground");
        return c != null ? c : Color.black;
    }
    public static Color getTableGridColor() {
        Color c = UIManager.getColor("Table.gridColor");
        return c != null ? c : Color.lightGray;
    }
    public static Color getPanelBackground() {
        Color c = UIManager.getColor("Panel.background");
        return c != null ? c : Color.white;
    }
}
