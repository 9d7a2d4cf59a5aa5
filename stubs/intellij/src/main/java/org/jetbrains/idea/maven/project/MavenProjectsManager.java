// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.idea.maven.project;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import org.jetbrains.idea.maven.model.MavenExplicitProfiles;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class MavenProjectsManager {
    private static final Map<Project, MavenProjectsManager> INSTANCES = new WeakHashMap<>();
    private final Map<Module, MavenProject> projects = new ConcurrentHashMap<>();
    private final MavenExplicitProfiles explicitProfiles = new MavenExplicitProfiles();

    public static synchronized MavenProjectsManager getInstance(Project project) { return INSTANCES.computeIfAbsent(project, p -> new MavenProjectsManager()); }
    /**
     * A module counts as Maven only after addProject; this stub imports nothing.
     */
    public boolean isMavenizedModule(Module module) { return projects.containsKey(module); }
    public MavenProject findProject(Module module) { return projects.get(module); }
    public MavenExplicitProfiles getExplicitProfiles() { return explicitProfiles; }
    public void addProject(Module module, MavenProject project) { projects.put(module, project); }
}
