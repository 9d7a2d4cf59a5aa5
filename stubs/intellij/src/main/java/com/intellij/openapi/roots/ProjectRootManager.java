// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ProjectRootManager {
    private static final Map<Project, ProjectRootManager> INSTANCES = new WeakHashMap<>();
    private final Project project;
    private Sdk projectSdk;

    protected ProjectRootManager(Project project) { this.project = project; }

    public static synchronized ProjectRootManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, ProjectRootManager::new);
    }

    public VirtualFile[] getContentRoots() {
        List<VirtualFile> roots = new ArrayList<>();
        for (Module m : ModuleManager.getInstance(project).getModules()) roots.addAll(Arrays.asList(ModuleRootManager.getInstance(m).getContentRoots()));
        return roots.toArray(new VirtualFile[0]);
    }

    public Sdk getProjectSdk() { return projectSdk; }
    public void setProjectSdk(Sdk sdk) { this.projectSdk = sdk; }
}
