// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.model.project;

import java.util.EnumMap;
import java.util.Map;

public class ModuleData {
    private final String id;
    private final String externalName;
    private final Map<ExternalSystemSourceType, String> compileOutputPaths = new EnumMap<>(ExternalSystemSourceType.class);

    public ModuleData(String id, String externalName) {
        this.id = id;
        this.externalName = externalName;
    }

    public String getId() { return id; }
    public String getExternalName() { return externalName; }
    public String getCompileOutputPath(ExternalSystemSourceType type) { return compileOutputPaths.get(type); }
    public void setCompileOutputPath(ExternalSystemSourceType type, String path) { compileOutputPaths.put(type, path); }
    @Override public String toString() { return "module '" + id + "'"; }
}
