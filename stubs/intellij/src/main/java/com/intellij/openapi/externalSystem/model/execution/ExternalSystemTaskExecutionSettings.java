// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.model.execution;

import java.util.ArrayList;
import java.util.List;

public class ExternalSystemTaskExecutionSettings {
    private List<String> taskNames = new ArrayList<>();
    private String scriptParameters;
    private String externalProjectPath;
    public List<String> getTaskNames() { return taskNames; }
    public void setTaskNames(List<String> taskNames) { this.taskNames = taskNames; }
    public String getScriptParameters() { return scriptParameters; }
    public void setScriptParameters(String scriptParameters) { this.scriptParameters = scriptParameters; }
    public String getExternalProjectPath() { return externalProjectPath; }
    public void setExternalProjectPath(String path) { externalProjectPath = path; }
}
