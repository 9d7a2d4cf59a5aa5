// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.model.project;

public class ProjectData {
    private final String externalName;
    private final String linkedExternalProjectPath;
    public ProjectData(String externalName, String linkedExternalProjectPath) {
        this.externalName = externalName;
        this.linkedExternalProjectPath = linkedExternalProjectPath;
    }
    public String getExternalName() { return externalName; }
    public String getLinkedExternalProjectPath() { return linkedExternalProjectPath; }
}
