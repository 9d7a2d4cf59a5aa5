// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.module;

import com.intellij.openapi.project.ModuleListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleManager {
    private static final Map<Project, ModuleManager> INSTANCES = new WeakHashMap<>();
    private final Project project;
    private final List<Module> modules = new CopyOnWriteArrayList<>();

    protected ModuleManager(Project project) { this.project = project; }

    public static synchronized ModuleManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, ModuleManager::new);
    }

    public Module[] getModules() { return modules.toArray(Module.EMPTY_ARRAY); }

    public Module findModuleByName(String name) {
        for (Module m : modules) if (m.getName().equals(name)) return m;
        return null;
    }

    public List<Module> getModuleDependentModules(Module module) {
        List<Module> result = new ArrayList<>();
        for (Module m : modules) {
            if (m != module && Arrays.asList(ModuleRootManager.getInstance(m).getDependencies()).contains(module)) result.add(m);
        }
        return result;
    }

    /** Host side: the module joins the project; the project's ModuleListeners hear it. */
    public void addModule(Module module) {
        modules.add(module);
        project.getMessageBus().syncPublisher(ModuleListener.TOPIC).modulesAdded(project, Collections.singletonList(module));
    }
    public void removeModule(Module module) {
        modules.remove(module);
        project.getMessageBus().syncPublisher(ModuleListener.TOPIC).moduleRemoved(project, module);
    }
}
