// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RunManager {
    private static final Map<Project, RunManager> INSTANCES = new WeakHashMap<>();
    private final Project project;
    private final List<RunConfiguration> configurations = new CopyOnWriteArrayList<>();

    protected RunManager(Project project) { this.project = project; }

    public static synchronized RunManager getInstance(Project project) { return INSTANCES.computeIfAbsent(project, RunManager::new); }

    public List<RunConfiguration> getAllConfigurationsList() { return configurations; }
    public void addConfiguration(RunConfiguration configuration) { configurations.add(configuration); }

    public RunnerAndConfigurationSettings createConfiguration(String name, Class<? extends ConfigurationType> typeClass) {
        try {
            ConfigurationType type = typeClass.getDeclaredConstructor().newInstance();
            ConfigurationFactory factory = (ConfigurationFactory) typeClass.getMethod("getFactory").invoke(type);
            return createConfiguration(name, factory);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown configuration type " + typeClass.getName(), e);
        }
    }

    public RunnerAndConfigurationSettings createConfiguration(String name, ConfigurationFactory factory) {
        RunConfiguration configuration = factory.createTemplateConfiguration(project);
        configuration.setName(name);
        return new RunnerAndConfigurationSettings() {
            @Override public RunConfiguration getConfiguration() { return configuration; }
            @Override public String getName() { return configuration.getName(); }
        };
    }
}
