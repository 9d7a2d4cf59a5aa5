// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.model;

import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;

public class ProjectKeys {
    public static final Key<ProjectData> PROJECT = Key.create(ProjectData.class, 50);
    public static final Key<ModuleData> MODULE = Key.create(ModuleData.class, 70);
}
