// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.project;

import java.util.Map;
import java.util.WeakHashMap;

/** The stand-in host never indexes: a project is always smart, so runWhenSmart runs at once. */
public class DumbService {
    private static final Map<Project, DumbService> INSTANCES = new WeakHashMap<>();
    private final Project project;
    protected DumbService(Project project) { this.project = project; }
    public static synchronized DumbService getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, DumbService::new);
    }
    public void runWhenSmart(Runnable runnable) { runnable.run(); }
    public boolean isDumb() { return false; }
    public Project getProject() { return project; }
}
