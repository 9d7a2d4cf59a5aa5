// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.util.registry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public final class Registry {
    private static final Map<String, RegistryValue> VALUES = new ConcurrentHashMap<>();
    private Registry() {}
    public static RegistryValue get(String key) { return VALUES.computeIfAbsent(key, RegistryValue::new); }
    public static boolean is(String key) { return get(key).asBoolean(); }
}
