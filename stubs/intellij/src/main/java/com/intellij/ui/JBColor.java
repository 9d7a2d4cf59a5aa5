// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui;

import java.awt.Color;
import javax.swing.UIManager;

/** A colour with a bright and a dark value; the stand-in's theme is bright unless the look and feel says dark. */
public class JBColor extends Color {
    public static final JBColor RED = new JBColor(Color.red, new Color(255, 100, 100));
    public static final JBColor BLUE = new JBColor(Color.blue, new Color(0x589df6));
    public static final JBColor GRAY = new JBColor(Color.gray, Color.gray);
    public static final JBColor LIGHT_GRAY = new JBColor(Color.lightGray, new Color(0x5f6365));
    public static final JBColor WHITE = new JBColor(Color.white, new Color(0x3c3f41));
    public static final JBColor BLACK = new JBColor(Color.black, new Color(0xbbbbbb));

    private final Color darkColor;

    public JBColor(int rgb, int darkRgb) { this(new Color(rgb), new Color(darkRgb)); }
    public JBColor(Color regular, Color dark) {
        // Always paints the regular value, even when isBright is false; the IDE's JBColor switches
        // to the dark one.
        super(regular.getRGB(), true);
        this.darkColor = dark;
    }

    /**
     * Only this system property is read; the IDE asks its current theme.
     */
    public static boolean isBright() { return !Boolean.getBoolean("idea.stand-in.dark"); }
    public Color getDarkVariant() { return darkColor; }

    public static JBColor namedColor(String propertyName, Color defaultColor) {
        Color c = UIManager.getColor(propertyName);
        Color value = c != null ? c : defaultColor;
        return value instanceof JBColor ? (JBColor) value : new JBColor(value, value);
    }
    public static JBColor namedColor(String propertyName, int defaultValueRGB) { return namedColor(propertyName, new Color(defaultValueRGB)); }
    public static Color background() { Color c = UIManager.getColor("Panel.background"); return c != null ? c : Color.white; }
    public static Color foreground() { Color c = UIManager.getColor("Label.foreground"); return c != null ? c : Color.black; }
    public static Color border() { return namedColor("Borders.color", new JBColor(0xd1d1d1, 0x323232)); }
}
