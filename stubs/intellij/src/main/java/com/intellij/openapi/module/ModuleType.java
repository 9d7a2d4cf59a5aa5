// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.module;

public class ModuleType<T> {
    public static final ModuleType<?> JAVA = new ModuleType<>("JAVA_MODULE");
    private final String id;
    public ModuleType(String id) { this.id = id; }
    public static ModuleType<?> get(Module module) {
        // Any module not of ModuleImpl counts as JAVA here.
        if (module instanceof com.intellij.openapi.module.impl.ModuleImpl) return ((com.intellij.openapi.module.impl.ModuleImpl) module).getModuleType();
        return JAVA;
    }
    public final String getId() { return id; }
    public String getName() { return id; }
}
