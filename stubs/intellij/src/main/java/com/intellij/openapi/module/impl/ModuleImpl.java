// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.module.impl;

import com.intellij.openapi.application.impl.ServiceContainer;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.Key;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The stand-in host's module: a name, a type, its roots (ModuleRootManager), options and module services. */
public class ModuleImpl implements Module {
    private final String name;
    private final Project project;
    private final String moduleFilePath;
    private ModuleType<?> moduleType = ModuleType.JAVA;
    private final ModuleRootManager rootManager = new ModuleRootManager(this);
    private final Map<String, String> options = new HashMap<>();
    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();
    private final ServiceContainer services;
    private volatile boolean disposed;

    public ModuleImpl(String name, Project project, String moduleFilePath) {
        this.name = name;
        this.project = project;
        this.moduleFilePath = moduleFilePath;
        this.services = new ServiceContainer(this);
    }

    @Override public String getName() { return name; }
    @Override public Project getProject() { return project; }
    @Override public boolean isDisposed() { return disposed; }
    @Override public boolean isLoaded() { return !disposed; }
    @Override public String getModuleFilePath() { return moduleFilePath; }
    /**
     * Only ModuleRootManager counts as a component here.
     */
    @Override public boolean hasComponent(Class<?> interfaceClass) { return interfaceClass == ModuleRootManager.class; }
    @Override public <T> T getService(Class<T> serviceClass) { return services.getService(serviceClass); }
    @Override public String getOptionValue(String key) { return options.get(key); }
    public void setOption(String key, String value) { options.put(key, value); }
    public ModuleRootManager getRootManager() { return rootManager; }
    public ModuleType<?> getModuleType() { return moduleType; }
    public void setModuleType(ModuleType<?> moduleType) { this.moduleType = moduleType; }
    @Override public void dispose() { disposed = true; }
    @Override @SuppressWarnings("unchecked") public <T> T getUserData(Key<T> key) { return (T) userData.get(key); }
    @Override public <T> void putUserData(Key<T> key, T value) { if (value == null) userData.remove(key); else userData.put(key, value); }
    @Override public String toString() { return "Module: '" + name + "'"; }
}
