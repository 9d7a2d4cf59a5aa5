// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.service.project;

import com.intellij.openapi.externalSystem.model.ExternalProjectInfo;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The imported external project data; the stand-in host puts it here. */
public class ProjectDataManager {
    private static final ProjectDataManager INSTANCE = new ProjectDataManager();
    private final Map<String, ExternalProjectInfo> data = new ConcurrentHashMap<>();
    public static ProjectDataManager getInstance() { return INSTANCE; }
    public ExternalProjectInfo getExternalProjectData(Project project, ProjectSystemId systemId, String externalProjectPath) {
        return data.get(project.getLocationHash() + "|" + systemId + "|" + externalProjectPath);
    }
    public void putExternalProjectData(Project project, ProjectSystemId systemId, String externalProjectPath, ExternalProjectInfo info) {
        data.put(project.getLocationHash() + "|" + systemId + "|" + externalProjectPath, info);
    }
}
