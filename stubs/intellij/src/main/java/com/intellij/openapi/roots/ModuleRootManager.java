// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

/** The roots of a module; in the stand-in the host fills them (addContentRoot, addSourceRoot, ...). */
public class ModuleRootManager {
    private final Module module;
    private final List<VirtualFile> contentRoots = new ArrayList<>();
    private final Map<VirtualFile, JpsModuleSourceRootType<?>> sourceRoots = new LinkedHashMap<>();
    private final List<VirtualFile> excludeRoots = new ArrayList<>();
    private final List<Module> dependencies = new ArrayList<>();
    private final List<OrderEntry> orderEntries = new ArrayList<>();

    public ModuleRootManager(Module module) { this.module = module; }

    public static ModuleRootManager getInstance(Module module) {
        if (module instanceof com.intellij.openapi.module.impl.ModuleImpl) return ((com.intellij.openapi.module.impl.ModuleImpl) module).getRootManager();
        return module.getService(ModuleRootManager.class);
    }

    public Module getModule() { return module; }
    public VirtualFile[] getContentRoots() { return contentRoots.toArray(new VirtualFile[0]); }
    public VirtualFile[] getSourceRoots() { return sourceRoots.keySet().toArray(new VirtualFile[0]); }
    public List<VirtualFile> getSourceRoots(JpsModuleSourceRootType<?> rootType) {
        List<VirtualFile> result = new ArrayList<>();
        sourceRoots.forEach((f, t) -> { if (t == rootType) result.add(f); });
        return result;
    }
    public VirtualFile[] getExcludeRoots() { return excludeRoots.toArray(new VirtualFile[0]); }
    public Module[] getDependencies() { return dependencies.toArray(Module.EMPTY_ARRAY); }
    /**
     * Returns the live list; the platform's getOrderEntries returns an array.
     */
    public List<OrderEntry> getOrderEntries() { return orderEntries; }

    public void addContentRoot(VirtualFile root) { contentRoots.add(root); }
    public void addSourceRoot(VirtualFile root, JpsModuleSourceRootType<?> type) { sourceRoots.put(root, type); }
    public void addExcludeRoot(VirtualFile root) { excludeRoots.add(root); }
    public void addDependency(Module dependency) { dependencies.add(dependency); }
}
