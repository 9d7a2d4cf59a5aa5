// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.model.task;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;

public final class ExternalSystemTaskId {
    private final ProjectSystemId projectSystemId;
    private final ExternalSystemTaskType type;
    private final String projectId;

    private ExternalSystemTaskId(ProjectSystemId projectSystemId, ExternalSystemTaskType type, String projectId) {
        this.projectSystemId = projectSystemId;
        this.type = type;
        this.projectId = projectId;
    }

    public static ExternalSystemTaskId create(ProjectSystemId projectSystemId, ExternalSystemTaskType type, Project project) {
        return new ExternalSystemTaskId(projectSystemId, type, project.getLocationHash());
    }

    public ProjectSystemId getProjectSystemId() { return projectSystemId; }
    public ExternalSystemTaskType getType() { return type; }
}
