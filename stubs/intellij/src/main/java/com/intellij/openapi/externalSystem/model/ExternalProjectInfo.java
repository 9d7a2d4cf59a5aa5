// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.model;

import com.intellij.openapi.externalSystem.model.project.ProjectData;

public interface ExternalProjectInfo {
    DataNode<ProjectData> getExternalProjectStructure();
}
