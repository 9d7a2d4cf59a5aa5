// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.ui;

import java.awt.FlowLayout;

/**
 * Lays components out in a row, unlike the platform's, which stacks them vertically.
 */
public class VerticalFlowLayout extends FlowLayout {
    public static final int TOP = 0;
    public VerticalFlowLayout() { this(5, 5); }
    public VerticalFlowLayout(int hGap, int vGap) { super(FlowLayout.LEFT, hGap, vGap); }
}
