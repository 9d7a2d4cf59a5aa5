// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.project;

import com.intellij.openapi.project.impl.ProjectImpl;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
    private static final ProjectManager INSTANCE = new ProjectManager();
    private final List<Project> openProjects = new CopyOnWriteArrayList<>();
    private final Map<Project, List<ProjectManagerListener>> listeners = new ConcurrentHashMap<>();
    private Project defaultProject;

    public static ProjectManager getInstance() { return INSTANCE; }

    public Project[] getOpenProjects() { return openProjects.toArray(new Project[0]); }

    public synchronized Project getDefaultProject() {
        if (defaultProject == null) defaultProject = new ProjectImpl("Default", null, true);
        return defaultProject;
    }

    public void addProjectManagerListener(Project project, ProjectManagerListener listener) {
        listeners.computeIfAbsent(project, p -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeProjectManagerListener(Project project, ProjectManagerListener listener) {
        List<ProjectManagerListener> l = listeners.get(project);
        if (l != null) l.remove(listener);
    }

    /** Host side: the project is open. */
    public void projectOpened(Project project) {
        openProjects.add(project);
    }

    /** Host side: the project closes; its listeners hear projectClosing first. */
    public void closeProject(Project project) {
        List<ProjectManagerListener> l = listeners.remove(project);
        if (l != null) for (ProjectManagerListener listener : l) listener.projectClosing(project);
        openProjects.remove(project);
        project.dispose();
    }
}
