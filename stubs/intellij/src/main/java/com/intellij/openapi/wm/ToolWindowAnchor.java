// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.wm;

public final class ToolWindowAnchor {
    public static final ToolWindowAnchor TOP = new ToolWindowAnchor("top");
    public static final ToolWindowAnchor LEFT = new ToolWindowAnchor("left");
    public static final ToolWindowAnchor BOTTOM = new ToolWindowAnchor("bottom");
    public static final ToolWindowAnchor RIGHT = new ToolWindowAnchor("right");
    private final String id;
    private ToolWindowAnchor(String id) { this.id = id; }
    public static ToolWindowAnchor fromText(String text) {
        for (ToolWindowAnchor anchor : new ToolWindowAnchor[]{TOP, LEFT, BOTTOM, RIGHT}) if (anchor.id.equals(text)) return anchor;
        throw new IllegalArgumentException("Unknown anchor " + text);
    }
    @Override public String toString() { return id; }
}
