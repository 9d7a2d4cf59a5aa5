// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui;

import com.intellij.ui.components.JBScrollPane;
import java.awt.Component;
import javax.swing.JScrollPane;

public final class ScrollPaneFactory {
    private ScrollPaneFactory() {}
    public static JScrollPane createScrollPane(Component view) { return new JBScrollPane(view); }
    /**
     * withoutBorder is ignored and the border stays, unlike the IDE's factory.
     */
    public static JScrollPane createScrollPane(Component view, boolean withoutBorder) { return new JBScrollPane(view); }
}
