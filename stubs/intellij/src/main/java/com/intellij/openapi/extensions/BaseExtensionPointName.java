// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.extensions;

public abstract class BaseExtensionPointName<T> {
    private final String name;
    protected BaseExtensionPointName(String name) { this.name = name; }
    public final String getName() { return name; }
    @Override public String toString() { return name; }
}
