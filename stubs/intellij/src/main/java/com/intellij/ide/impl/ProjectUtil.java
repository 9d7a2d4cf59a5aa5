// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

public final class ProjectUtil {
    private ProjectUtil() {}
    /**
     * Null unless exactly one project is open; the platform picks the project of the focused
     * frame.
     */
    public static Project getActiveProject() {
        Project[] open = ProjectManager.getInstance().getOpenProjects();
        return open.length == 1 ? open[0] : null;
    }
}
