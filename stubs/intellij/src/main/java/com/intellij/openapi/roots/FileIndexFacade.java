// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileIndexFacade {
    private final Project project;
    protected FileIndexFacade(Project project) { this.project = project; }
    /**
     * A new facade on each call, where the platform returns one project service.
     */
    public static FileIndexFacade getInstance(Project project) { return new FileIndexFacade(project); }

    /** The module whose content root holds the file (the deepest root wins). */
    public Module getModuleForFile(VirtualFile file) {
        Module best = null;
        int bestLength = -1;
        for (Module m : ModuleManager.getInstance(project).getModules()) {
            for (VirtualFile root : ModuleRootManager.getInstance(m).getContentRoots()) {
                String r = root.getPath();
                if ((file.getPath().equals(r) || file.getPath().startsWith(r + "/")) && r.length() > bestLength) {
                    best = m;
                    bestLength = r.length();
                }
            }
        }
        return best;
    }
}
