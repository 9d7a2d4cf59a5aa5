// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.util;

import javax.swing.*;
import java.awt.*;
import java.awt.image.BufferedImage;

public final class IconLoader {
    private IconLoader() {}
    /** Every icon is a blank 16x16 placeholder. */
    public static Icon getIcon(String path, Class<?> aClass) {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
    public static void clearCache() {}
    public static Image toImage(Icon icon) {
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(null, image.getGraphics(), 0, 0);
        return image;
    }
}
