// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.javaee.appServers.run.configuration;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;

public class CommonStrategy extends LocatableConfigurationBase<Object> {
    public CommonStrategy(Project project, ConfigurationFactory factory, String name) { super(project, factory, name); }
    @Override public RunProfileState getState(Executor executor, ExecutionEnvironment env) throws ExecutionException { return null; }
}
