// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.remote;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

public class RemoteConfigurationType implements ConfigurationType {
    private final ConfigurationFactory factory = new ConfigurationFactory(this) {
        @Override public RunConfiguration createTemplateConfiguration(Project project) { return new RemoteConfiguration(project, this); }
    };
    @Override public String getDisplayName() { return "Remote JVM Debug"; }
    @Override public String getId() { return "Remote"; }
    public ConfigurationFactory getFactory() { return factory; }
}
