// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.compiler;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class CompilerManager {
    private static final Map<Project, CompilerManager> INSTANCES = new WeakHashMap<>();
    private final Project project;
    private volatile boolean compilationActive;

    protected CompilerManager(Project project) { this.project = project; }

    public static synchronized CompilerManager getInstance(Project project) { return INSTANCES.computeIfAbsent(project, CompilerManager::new); }

    /**
     * Reports only what setCompilationActive last set, not an actual running build as in IntelliJ.
     */
    public boolean isCompilationActive() { return compilationActive; }
    public void setCompilationActive(boolean active) { compilationActive = active; }

    public CompileScope createProjectCompileScope(Project project) {
        Map<Key<?>, Object> data = new ConcurrentHashMap<>();
        return new CompileScope() {
            @Override public Module[] getAffectedModules() { return ModuleManager.getInstance(project).getModules(); }
            @Override @SuppressWarnings("unchecked") public <T> T getUserData(Key<T> key) { return (T) data.get(key); }
            @Override public <T> void putUserData(Key<T> key, T value) { if (value == null) data.remove(key); else data.put(key, value); }
        };
    }
}
