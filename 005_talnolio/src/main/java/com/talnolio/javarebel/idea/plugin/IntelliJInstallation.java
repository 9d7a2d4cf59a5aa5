/*
 * Supplies the IDE's module list to the shared plugin code, backed by the IntelliJ settings
 * storage.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.List;

public class IntelliJInstallation extends IdeInstance {

    IntelliJInstallation() {
        super(new RebelSettingsService.IntellijIdeCommonStorage());
    }

    @Override
    public List<IdeModule> getModules() {
        // Rebuilt on each call from every open project, keeping only modules where RebelXmlUtils
        // allows a rebel.xml; the list is empty when no project is open.
        final List<IdeModule> ideModules = new ArrayList<>();
        for (final Project project : ProjectManager.getInstance().getOpenProjects()) {
            for (final com.intellij.openapi.module.Module module : ModuleManager.getInstance(project).getModules()) {
                if (new RebelXmlUtils(module).isRebelXmlAllowed()) {
                    ideModules.add(new IntellijIdeModule(module));
                }
            }
        }
        return ideModules;
    }
}
