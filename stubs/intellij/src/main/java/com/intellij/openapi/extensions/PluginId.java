// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.extensions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginId implements Comparable<PluginId> {
    private static final Map<String, PluginId> IDS = new ConcurrentHashMap<>();
    private final String idString;
    private PluginId(String idString) { this.idString = idString; }
    public static PluginId getId(String idString) { return IDS.computeIfAbsent(idString, PluginId::new); }
    public static PluginId findId(String... idStrings) {
        for (String s : idStrings) { PluginId id = IDS.get(s); if (id != null) return id; }
        return null;
    }
    public String getIdString() { return idString; }
    @Override public int compareTo(PluginId o) { return idString.compareTo(o.idString); }
    @Override public String toString() { return idString; }
}
