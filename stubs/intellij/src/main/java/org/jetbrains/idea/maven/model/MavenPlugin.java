// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.idea.maven.model;

import java.util.List;

public class MavenPlugin {
    private final String groupId, artifactId;
    private final List<Execution> executions;
    public MavenPlugin(String groupId, String artifactId, List<Execution> executions) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.executions = executions;
    }
    public String getGroupId() { return groupId; }
    public String getArtifactId() { return artifactId; }
    public List<Execution> getExecutions() { return executions; }

    public static class Execution {
        private final String executionId;
        public Execution(String executionId) { this.executionId = executionId; }
        public String getExecutionId() { return executionId; }
    }
}
