// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.debugger.settings;

public class DebuggerSettings {
    public static final String RUN_HOTSWAP_ALWAYS = "RunHotswapAlways";
    public static final String RUN_HOTSWAP_NEVER = "RunHotswapNever";
    public static final String RUN_HOTSWAP_ASK = "RunHotswapAsk";
    private static final DebuggerSettings INSTANCE = new DebuggerSettings();
    public String RUN_HOTSWAP_AFTER_COMPILE = RUN_HOTSWAP_ASK;
    public static DebuggerSettings getInstance() { return INSTANCE; }
}
