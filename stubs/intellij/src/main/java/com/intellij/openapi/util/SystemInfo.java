// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.util;

public final class SystemInfo {
    public static final boolean isMac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    public static final boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    private SystemInfo() {}
}
