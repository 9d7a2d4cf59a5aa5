// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class LocatableConfigurationBase<T> extends RunConfigurationBase<T> {
    protected LocatableConfigurationBase(Project project, ConfigurationFactory factory, String name) { super(project, factory, name); }
}
