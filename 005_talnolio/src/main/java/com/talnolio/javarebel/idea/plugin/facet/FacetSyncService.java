/*
 * One instance per project decides when facet sync may run and carries it out. If the workspace
 * model came from cache, module-load events are queued in pendingScans until a JPS-loaded message
 * arrives on the bus and indexing ends; otherwise they wait until the project first becomes smart.
 * After that gate opens, each loaded module is checked on a background task, which adds or removes
 * the facet to match whether rebel.xml is allowed. The static FacetChangeListener reacts to facet
 * removal and deletes the xml files only when the call stack shows that a user did it.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetManagerListener;
import com.intellij.facet.ModifiableFacetModel;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteStateManager;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.setup.IntellijListenerUtil;
import com.talnolio.javarebel.idea.plugin.util.IntellijVersionUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Keeps the JRebel facets of a project's modules in sync with rebel.xml on disk:
 * adds the facet to modules that have rebel.xml but no facet, removes it from modules
 * where rebel.xml is not allowed, and deletes the xml configuration when the user
 * removes the facet.
 */
public class FacetSyncService implements Disposable {

    private static final Log log = Log.getInstance(FacetSyncService.class);

    /**
     * Needs both trace logging and the rebel.ide.log.trace-facet-storage setting; it is evaluated
     * once at class load, so later changes to either have no effect.
     */
    private static final boolean TRACELOG_FACET_STORAGE =
        log.isTraceEnabled() && RebelConf.getBooleanOrDefault("rebel.ide.log.trace-facet-storage", false);
    /**
     * Modules held back because the project model was not loaded yet; runDelayedSyncCheck appends
     * at the tail and flushPendingScans pops from the head, so they are synced in arrival order.
     */
    private final Deque<com.intellij.openapi.module.Module> pendingScans = new ArrayDeque<>();
    /**
     * Non-null only on the cached-workspace path; dispose disconnects it when present.
     */
    private final MessageBusConnection busConnection;
    private final Disposable modulesCallback;
    /**
     * Gate for sync: false until the JPS project has loaded (cache path) or the project is smart
     * (otherwise), and set true at once if the JPS listener cannot be registered.
     */
    private final AtomicBoolean isJpsLoaded = new AtomicBoolean();

    public static FacetSyncService getInstance(Project project) {
        return project.getService(FacetSyncService.class);
    }

    public FacetSyncService(Project project) {
        log.debug("FacetSyncService creating for {}", project);

        // A cached workspace model can have its facets replaced from disk when the JPS project
        // loads, so on this path sync waits for that load instead of only for smart mode.
        if (isLoadedFromCache(project)) {
            busConnection = project.getMessageBus().connect();
            delaySyncOnWorkspaceModelRefresh(project);
        } else {
            busConnection = null;
            DumbService dumbService = DumbService.getInstance(project);
            // The first time the project is smart, open the gate and sync every module queued so
            // far.
            dumbService.runWhenSmart(() -> {
              isJpsLoaded.set(true);
              flushPendingScans();
            });
        }

        // Module load events for all projects arrive here; the returned Disposable unregisters the
        // listener in dispose.
        modulesCallback = IntellijListenerUtil.listenForLoadedModules((eventProject, module) -> {
            // Only handle modules for this project, not all projects.
            if (project == eventProject) {
                runDelayedSyncCheck(module);
            }
        });

        log.debug("FacetSyncService created for {}", project);
    }

    @Override
    public void dispose() {
        // Safe to dispose modulesCallback here - the deferred task skips modules where
        // module.isDisposed() is true, so late-running tasks won't cause problems.
        modulesCallback.dispose();
        // Modules still queued at dispose time are dropped without being synced.
        pendingScans.clear();
        if (busConnection != null) {
            busConnection.disconnect();
        }
    }

    /**
     * Custom listener to track and react on JRebel facet lifecycle events
     */
    public static class FacetChangeListener implements FacetManagerListener {

        @Override
        public void beforeFacetRemoved(@NotNull Facet facet) {
            logStorageEvent(facet, "beforeFacetRemoved");
            // Only facets with JRebelFacet.ID are handled, and only while
            // rebel.ide.intellij.facet_xml_sync is not set to false (it defaults to true).
            if (facet.getTypeId().equals(JRebelFacet.ID) && RebelConf.getBooleanOrDefault("rebel.ide.intellij.facet_xml_sync", true)) {
                if (JRebelFacet.TRACELOG_FACET_ENABLEMENT) {
                    // The Throwable captures the stack of the removal for the trace log.
                    log.trace("Facet removed", new Throwable());
                }

                Module module = facet.getModule();
                // The listener holds no project, so it looks up the service of the facet's own
                // project.
                getInstance(module.getProject()).handleFacetRemove((JRebelFacet) facet, module);
            }
        }

        @Override
        public void beforeFacetAdded(Facet facet) {
            logStorageEvent(facet, "beforeFacetAdded");
        }

        @Override
        public void beforeFacetRenamed(Facet facet) {
            logStorageEvent(facet, "beforeFacetRenamed");
        }

        @Override
        public void facetAdded(Facet facet) {
            logStorageEvent(facet, "facetAdded");
        }

        @Override
        public void facetRemoved(Facet facet) {
            logStorageEvent(facet, "facetRemoved");
        }

        @Override
        public void facetConfigurationChanged(Facet facet) {
            logStorageEvent(facet, "facetConfigurationChanged");
        }

        @Override
        public void facetRenamed(Facet facet, String oldName) {
            logStorageEvent(facet, "facetRenamed");
        }

        private void logStorageEvent(Facet facet, String event) {
            if (TRACELOG_FACET_STORAGE) {
                // The identity hash tells apart facet instances that share a type id across
                // events.
                log.trace("facet event for " + facet.getTypeId() + ", ID=" + System.identityHashCode(facet) + " " + event, new Throwable());
            }
        }

    }

    private void handleFacetRemove(JRebelFacet facet, Module module) {
        IntellijIdeModule jrModule = new IntellijIdeModule(module);
        // For modules without JRebel enabled, nothing here runs and no file is touched.
        if (jrModule.isJRebelEnabled()) {
            log.info("Check facet remove for {}", module);
            facet.prepareForRemove();

            if (jrModule.isRemoteServerSupportEnabled()) {
                log.info("JRebel Facet was removed from {}, disabling remoting", module);
                // Remote-server support is torn down before the xml files are considered: the
                // module's file event processor is disposed and its hash cache dropped.
                IntellijFileEventProcessorManager.getInstance().dispose(module);
                IntellijRemoteStateManager.getInstance().removeHashCache(module);
            }

            // Only a user removal deletes the files; removals caused by JPS sync or plugin unload
            // leave rebel.xml and rebel-remote.xml on disk.
            if (! isJpsSyncTriggeredFacetRemove()) {
                log.info("JRebel Facet was manually removed from {}, backing up and deleting xml configuration", module);
                RebelXML rebelXML = RebelXML.getInstance(module);
                if (!rebelXML.exists()) {
                    // xml file is not at its known location, update the location before deleting
                    rebelXML.updateForLocationChange();
                }

                // remove file and if module has remote support enabled, remoting xml as well
                rebelXML.delete();
                if (jrModule.isRemoteServerSupportEnabled()) {
                    RemoteXML.getInstance(module).delete();
                }
            } else {
                log.trace("Automatic facet remove in {}, not deleting xml files as it's not user intention", module);
            }
        }
    }

    private void flushPendingScans() {
      // Pops until empty, so a module queued twice is synced twice; each sync runs directly on the
      // calling thread, not through runFacetSyncInBackground.
      while (!pendingScans.isEmpty()) {
        Module m = pendingScans.pop();
        syncFacetsWithModule(m);
      }
    }

    private void runDelayedSyncCheck(final Module module) {
        // Before the gate opens, the module is only queued and gets synced later by
        // flushPendingScans.
        if (!isJpsLoaded.get()) {
            log.debug("Project will have facets replaced from disk, delay sync for {}", module);
            pendingScans.add(module);
        } else {
            Application app = ApplicationManager.getApplication();
            if (app.isWriteThread() && !app.isDispatchThread()) {
                // on a write thread outside the EDT, start the sync later from the EDT
                app.invokeLater(() -> runFacetSyncInBackground(module));
            } else {
                // On the EDT, or on a thread that is not the write thread, the background task
                // starts right away.
                runFacetSyncInBackground(module);
            }
        }
    }

    private void runFacetSyncInBackground(final Module module) {
        // Skips a module disposed before the task is scheduled; syncFacetsWithModule checks again
        // because the task runs later.
        if (module.isDisposed()) {
            return;
        }

        // The false argument makes the background task not cancellable.
        ProgressManager.getInstance().run(new Task.Backgroundable(module.getProject(),
                "JRebel Facet Synchronize task", false) {
            public void run(@NotNull ProgressIndicator indicator) {
                syncFacetsWithModule(module);
            }
        });
    }

    private void syncFacetsWithModule(Module module) {
        if (module.isDisposed()) {
            return;
        }
        JRebelFacet facet = JRebelFacet.getInstance(module);
        // The two values pick one of three outcomes: no facet and allowed leads to an add attempt,
        // a facet and not allowed leads to removal, and both present or both absent leaves
        // everything as is.
        boolean rebelXmlAllowed = new RebelXmlUtils(module).isRebelXmlAllowed();
        log.info("{} facet {}, rebelXmlAllowed {}", module, facet, rebelXmlAllowed);
        if (facet == null && rebelXmlAllowed) {
            addMissingJRebelFacetIfRebelXmlExists(module);
        } else if (facet != null && !rebelXmlAllowed) {
            removeFacetFromDisallowed(facet);
        }
    }

    /**
     * Remove JRebel Facet from modules where rebel.xml is not allowed
     */
    private void removeFacetFromDisallowed(JRebelFacet facet) {
        Application app = ApplicationManager.getApplication();
        Module module = facet.getModule();
        log.info("Module {} should not have JRebel but has the facet. Schedule removing.", module.getName());
        // The modifiable model is created under a read action, and the removal takes effect only
        // when the model is committed under a write action.
        ModifiableFacetModel model = app.runReadAction(new Computable<ModifiableFacetModel>() {
            @Override
            public ModifiableFacetModel compute() {
                return FacetManager.getInstance(module).createModifiableModel();
            }
        });
        model.removeFacet(facet);
        app.runWriteAction(model::commit);
    }

    /**
     * Add missing JRebel Facet to a module that has rebel.xml but no facet,
     * and enable remoting if rebel-remote.xml exists as well
     */
    private void addMissingJRebelFacetIfRebelXmlExists(final Module module) {
        log.trace("addMissingJRebelFacetIfRebelXmlExists()");
        Application app = ApplicationManager.getApplication();
        // Resolved under a read action; null means the module was disposed meanwhile, which ends
        // the method.
        RebelXML rebelXml = app.runReadAction(new Computable<RebelXML>() {
            @Override
            public RebelXML compute() {
              return module.isDisposed()
                ? null
                : RebelXML.getInstance(module);
            }
          });

        if (rebelXml == null) {
            log.info("module '{}' has been dispoesd now, skip rebe.xml facet sync", module);
            return;
        }

        // The facet is created only when rebel.xml exists; being allowed alone is not enough.
        // JRebel is then marked enabled for the module.
        if (rebelXml.exists()) {
            log.info("rebel.xml found in {} located in '{}', but no JRebel facet exist for the module. Create the facet.", module,
                    rebelXml.locationInfo());
            JRebelFacetAction.createFacet(module);
            new IntellijIdeModule(module).setJRebelEnabled(true);
        }

        // Looked up even when rebel.xml is absent, so a lone rebel-remote.xml can be reported
        // below.
        RemoteXML remoteXml = app.runReadAction(new Computable<RemoteXML>() {
            @Override
            public RemoteXML compute() {
              return module.isDisposed()
                ? null
                : RemoteXML.getInstance(module);
            }
        });

        if (remoteXml == null) {
            log.info("module '{}' has been dispoesd now, skip rebel-remote.xml facet sync", module);
            return;
        }

        // Remoting needs both files, and after refresh() the remote file is checked again, because
        // it can turn out to be gone, before initRemoting runs.
        if (rebelXml.exists() && remoteXml.exists()) {
            log.info("rebel-remote.xml for {} located in '{}', enable remoting", module, remoteXml.locationInfo());
            remoteXml.refresh();
            // re-check exists
            if (remoteXml.exists()) {
                RemotingUtils.getInstance(module).initRemoting();
            } else {
                log.warn("rebel-remote.xml for {} located in '{}', but file does not exist after refresh, skip enabling remoting", module, remoteXml.locationInfo());
            }
        } else if (remoteXml.exists()) {
            // A remote file without rebel.xml only produces a warning; no facet or remoting is set
            // up.
            log.warn("rebel-remote.xml for {} located in '{}', but no rebel.xml. Illegal state and not enabling remoting", module, remoteXml.locationInfo());
        }
    }

    private boolean isLoadedFromCache(Project project) {
        try {
            // The WorkspaceModel package depends on the IDE build: builds newer than 232.0.0 use
            // com.intellij.platform.backend.workspace. Any failure counts as not loaded from
            // cache, which selects the smart-mode path in the constructor.
            ClassLoader cl = Application.class.getClassLoader();
            Class<?> workspaceModelClass;
            if (IntellijVersionUtil.isNewerThan("232.0.0")) {
                workspaceModelClass = cl.loadClass("com.intellij.platform.backend.workspace.WorkspaceModel");
            } else {
                workspaceModelClass = cl.loadClass("com.intellij.workspaceModel.ide.WorkspaceModel");
            }
            Method getInstance = workspaceModelClass.getMethod("getInstance", Project.class);
            Object workspaceModel = getInstance.invoke(null, project);
            // getLoadedFromCache is looked up on the runtime class of the instance, not on
            // workspaceModelClass.
            Method getLoadedFromCache = workspaceModel.getClass().getMethod("getLoadedFromCache");
            return (Boolean) getLoadedFromCache.invoke(workspaceModel);
        } catch (Exception e) {
            log.warn("Failed to check if WorkspaceModel loaded from cache", e);
            return false;
        }
    }

    // when the workspace model was loaded from cache, hold back facet sync until the JPS project has been loaded
    private void delaySyncOnWorkspaceModelRefresh(Project project) {
        try {
            ClassLoader cl = Application.class.getClassLoader();
            // The listener interface and its companion are loaded by name, and the topic is read
            // from the companion's LOADED field through reflection.
            Class<?> listenerClass = cl.loadClass("com.intellij.workspaceModel.ide.JpsProjectLoadedListener");
            Class<?> kotlinCompanion = cl.loadClass("com.intellij.workspaceModel.ide.JpsProjectLoadedListener$Companion");
            Field loadedField = kotlinCompanion.getDeclaredField("LOADED");
            loadedField.setAccessible(true);
            Topic jpsLoadedTopic = (Topic) loadedField.get(null);
            // A dynamic proxy implements the listener interface without compiling against it, and
            // it captures project and this for the loaded callback.
            Object jpsLoadedListener = Proxy.newProxyInstance(
                FacetSyncService.class.getClassLoader(),
                new Class[] { listenerClass },
                (proxy, method, args) -> {
                    // Handle java.lang.Object methods so the proxy behaves correctly.
                    if (method.getName().equals("equals")) return proxy == args[0];
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("toString")) return "JpsProjectLoadedListener";
                    // On loaded, the gate opens first so that later module events sync directly,
                    // then queued modules are flushed once the project is smart.
                    if (method.getName().equals("loaded")) {
                      isJpsLoaded.set(true);
                      log.debug("JPS project loaded, release module add events");
                      DumbService dumbService = DumbService.getInstance(project);
                      dumbService.runWhenSmart(this::flushPendingScans);
                    }
                    return null;
                }
            );
            // The subscription lives on busConnection, so it ends when dispose disconnects it.
            busConnection.subscribe(jpsLoadedTopic, jpsLoadedListener);
            log.debug("Waiting for JpsProjectLoadedListener event before facet sync");
        } catch (Exception e) {
            log.warn("Failed to register JPS load listener, facet sync results may be overwritten", e);
            // If registration fails, proceed immediately to avoid blocking facet sync indefinitely
            isJpsLoaded.set(true);
        }
    }

    /**
     * Facet removal is treated as automatic when JpsProjectModelSynchronizer or
     * DynamicPlugins plugin unloading is on the stack, and as done by the user when
     * it comes through ProjectFacetsConfigurator.
     * @return true if stackframes indicate that this is a plugin unload/JPS workspace sync side effect
     */
    private boolean isJpsSyncTriggeredFacetRemove() {
        // Walks the current stack from the innermost frame outward, and the first matching frame
        // decides. For example, a JpsProjectModelSynchronizer frame gives true, a
        // ProjectFacetsConfigurator frame reached first gives false, and a stack with neither
        // gives false, which counts as a user removal.
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            String className = frame.getClassName();
            // The simple name is the text after the last dot, or the whole name when there is
            // none; startsWith also matches nested classes such as JpsProjectModelSynchronizer$1.
            String simpleName = className.substring(className.lastIndexOf('.') == -1 ? 0 : className.lastIndexOf('.') + 1);
            if (simpleName.startsWith("JpsProjectModelSynchronizer")) {
                return true;
            } else if ("DynamicPlugins".equals(simpleName) && ("unloadPlugin".equals(frame.getMethodName()) || "unloadPluginWithProgress".equals(frame.getMethodName()))) {
                return true;
            } else if (className.equals("com.intellij.facet.impl.ProjectFacetsConfigurator")) {
                // A ProjectFacetsConfigurator frame is matched by full class name and marks the
                // removal as done by the user.
                return false;
            }
        }
        return false;
    }
}
