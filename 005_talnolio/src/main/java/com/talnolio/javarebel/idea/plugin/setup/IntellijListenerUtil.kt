package com.talnolio.javarebel.idea.plugin.setup

import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.ModuleListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ModuleRootEvent
import com.intellij.openapi.roots.ModuleRootListener
import com.intellij.openapi.startup.ProjectActivity
import com.talnolio.javarebel.idea.plugin.setup.IntellijListenerUtil.ModuleLoadListener
import com.talnolio.javarebel.idea.plugin.setup.IntellijListenerUtil.ProjectRootsListener
import java.util.ArrayList
import java.util.Collections

/**
 * Collection of current listeners interested in root change events.
 * Listeners must be added/removed as part of the object creation/
 * destruction making sure the lifecycle is correct and a listener
 * doesn't receive events after it's conceptually removed.
 */
internal val listenerRoots = Collections.synchronizedCollection(ArrayList<ListenerHolder<ProjectRootsListener>>())

/**
 * Collection of current listeners interested in loaded module events.
 * Listeners must be added/removed as part of the object creation/
 * destruction making sure the lifecycle is correct and a listener
 * doesn't receive events after it's conceptually removed.
 */
internal val listenerModules = Collections.synchronizedCollection(ArrayList<ListenerHolder<ModuleLoadListener>>())

/**
 * Startup activity that replays current roots and loaded modules to every registered listener for
 * each opened project, so listeners added before the project opened still get their first
 * callback.
 */
class IntellijListenerUtil : ProjectActivity, Disposable {

    /**
     * Listener interface for project root change events.
     */
    interface ProjectRootsListener {
        /**
         * Is called when project content roots are changed.
         * This method will be called at least once for every
         * project when the listener is first added, for the
         * current content roots of that project.
         * @param project Project with changed content roots.
         */
        fun rootsChanged(project: Project)
    }

    /**
     * Listener interface for module loaded events.
     */
    interface ModuleLoadListener {
        /**
         * Is called when module is marked as loaded.
         * This method will be called at least once for every
         * loaded module of every project when the listener is
         * first added.
         * @param project Project with the module.
         * @param module The loaded module.
         */
        fun moduleLoaded(project: Project, module: Module)
    }

    /**
     * Deferred with runWhenSmart until indexing finishes; a listener added meanwhile may be
     * notified twice for the same project, which the "at least once" contract allows.
     */
    override suspend fun execute(project: Project) {
        DumbService.getInstance(project).runWhenSmart {
            // A snapshot array is iterated so a callback can add or dispose holders without
            // changing the collection being walked.
            listenerRoots.toTypedArray().forEach { (it.listener as ProjectRootsListener).rootsChanged(project) }
            listenerModules.toTypedArray().forEach {
                ModuleManager.getInstance(project).modules.forEach { module ->
                    if (module.isLoaded) {
                        (it.listener as ModuleLoadListener).moduleLoaded(project, module)
                    }
                }
            }
        }
    }

    /**
     * Each holder removes itself from its collection on dispose, so the snapshot is needed to
     * visit them all.
     */
    override fun dispose() {
        listenerRoots.toTypedArray().forEach { it.dispose() }
        listenerModules.toTypedArray().forEach { it.dispose() }
    }

    class CommonModuleRootListener : ModuleRootListener {
        override fun rootsChanged(event: ModuleRootEvent) {
            // Only events whose source is a Project are forwarded; any other source is ignored.
            event.source.let {
                if (it is Project) {
                    listenerRoots.toTypedArray().forEach { listener -> listener.listener.rootsChanged(it) }
                }
            }
        }
    }

    class CommonModuleListener : ModuleListener {
        /**
         * Every added module is forwarded as is; no isLoaded check is made here.
         */
        override fun modulesAdded(project: Project, modules: List<Module>) {
            for (module in modules) {
                for (listener in listenerModules.toTypedArray()) {
                    listener.listener.moduleLoaded(project, module)
                }
            }
        }
    }

    companion object {
        /**
         * Creates a listener interested in all project roots.
         * The method returns a listener helper, the Disposable
         * of which should be disposed to remove the listener
         * when its lifecycle comes to an end.
         * @param listener Callback listener, interested in all
         * project root changes.
         * @return Helper object with
         * [com.intellij.openapi.Disposable].
         */
        @JvmStatic
        fun listenForProjectContentRoots(listener: ProjectRootsListener): Disposable {
            // The holder registers itself on construction, before the replay, so events fired
            // during the replay also reach this listener.
            val result = ListenerHolder(listenerRoots, listener)
            ProjectManager.getInstance().openProjects.forEach(listener::rootsChanged)
            return result
        }

        /**
         * Creates a listener interested in all project modules
         * loaded or got lists of loaded modules.
         * The method returns a listener helper, the Disposable
         * of which should be disposed to remove the listener
         * when its lifecycle comes to an end.
         * @param listener Callback listener, interested in all
         * project modules changed to loaded or got lists of loaded modules.
         * @return Helper object with
         * [com.intellij.openapi.Disposable].
         * @see [com.intellij.openapi.Disposable]
         */
        @JvmStatic
        fun listenForLoadedModules(listener: ModuleLoadListener): Disposable {
            val result = ListenerHolder(listenerModules, listener)
            // Only modules already marked loaded are replayed; later additions arrive through
            // CommonModuleListener.
            ProjectManager.getInstance().openProjects.forEach { project ->
                ModuleManager.getInstance(project).modules.forEach { module ->
                    if (module.isLoaded) {
                        listener.moduleLoaded(project, module)
                    }
                }
            }
            return result
        }
    }
}
