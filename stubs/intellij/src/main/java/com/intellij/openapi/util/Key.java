// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.util;

public class Key<T> {
    private final String name;
    public Key(String name) { this.name = name; }
    public static <T> Key<T> create(String name) { return new Key<>(name); }
    @Override public String toString() { return name; }
}
