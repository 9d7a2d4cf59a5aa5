// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.options.advanced;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdvancedSettings {
    private static final Map<String, Boolean> VALUES = new ConcurrentHashMap<>();
    private AdvancedSettings() {}
    public static boolean getBoolean(String id) { return VALUES.getOrDefault(id, false); }
    public static void setBoolean(String id, boolean value) { VALUES.put(id, value); }
}
