/*
 * Opens the IDE's plug-in settings so the user can update the plug-in, and picks the project to
 * act on. If opening the settings throws, the stable path tries the Plugins page again, and the
 * nightly path opens a manual page in the browser instead.
 */
package com.talnolio.javarebel.idea.plugin.util;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import javax.swing.JComponent;

import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class PluginUtil {

    public static void updatePluginToLatestStable(Project project) {
        try {
            installJRebelPlugin(project);
        } catch (Exception t) {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, "Plugins");
        }
    }

    public static void updatePluginToLatestNightly(Project project) {
        try {
            installJRebelPlugin(project);
        } catch (Exception t) {
            //Open the manual on upgrading to a nightly build
            WebLink.browse("https://manuals.jrebel.com/jrebel/ide/intellij.html#nightly-upgrade");
        }
    }

    private static void installJRebelPlugin(Project project) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, "Plugins");
    }


    /**
     * Falls back in order. First it uses the project in the component's data context. Then it
     * takes the first open project that is not disposed, and finally the default project. A null
     * component skips straight to the second step.
     */
    public static Project guessCurrentProject(JComponent component) {
        Project project = null;

        if (component != null) {
            DataContext dataContext = DataManager.getInstance().getDataContext(component);
            project = CommonDataKeys.PROJECT.getData(dataContext);
        }

        if (project == null) {
            Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
            for (Project p : openProjects) {
                if (!p.isDisposed()) {
                    project = p;
                    break;
                }
            }
        }

        if (project == null) {
            project = ProjectManager.getInstance().getDefaultProject();
        }

        return project;
    }
}
