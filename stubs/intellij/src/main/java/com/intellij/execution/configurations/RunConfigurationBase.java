// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class RunConfigurationBase<T> implements RunConfiguration {
    private final Project myProject;
    private final ConfigurationFactory myFactory;
    private String myName;

    protected RunConfigurationBase(Project project, ConfigurationFactory factory, String name) {
        myProject = project;
        myFactory = factory;
        myName = name;
    }

    @Override public final Project getProject() { return myProject; }
    @Override public ConfigurationType getType() { return myFactory == null ? null : myFactory.getType(); }
    @Override public final ConfigurationFactory getFactory() { return myFactory; }
    @Override public final String getName() { return myName; }
    @Override public final void setName(String name) { myName = name; }
}
