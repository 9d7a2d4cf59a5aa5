// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.util.registry;

public class RegistryValue {
    private final String key;
    private volatile boolean value;
    RegistryValue(String key) { this.key = key; }
    public String getKey() { return key; }
    public boolean asBoolean() { return value; }
    public void setValue(boolean value) { this.value = value; }
}
