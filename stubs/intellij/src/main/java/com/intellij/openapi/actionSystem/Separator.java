// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.actionSystem;

public final class Separator extends AnAction {
    private static final Separator INSTANCE = new Separator();
    public Separator() {}
    public Separator(String text) { super(text); }
    public static Separator getInstance() { return INSTANCE; }
    public static Separator create() { return INSTANCE; }
    @Override public void actionPerformed(AnActionEvent e) {}
}
