// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.configurations;

public abstract class ConfigurationFactory {
    private final ConfigurationType type;
    protected ConfigurationFactory(ConfigurationType type) { this.type = type; }
    public ConfigurationType getType() { return type; }
    public abstract RunConfiguration createTemplateConfiguration(com.intellij.openapi.project.Project project);
}
