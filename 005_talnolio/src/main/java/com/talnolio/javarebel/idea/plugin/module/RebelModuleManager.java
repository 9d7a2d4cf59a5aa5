/*
 * Project service that tracks the modules whose rebel.xml is allowed, holding them in a set
 * ordered by UiUtil.MODULE_COMPARATOR. The constructor seeds the set from the project's current
 * modules. The module listener adds and removes entries, and the root listener re-checks every
 * module when a project-level root change arrives. Each change to the set publishes
 * REBEL_MODULES_CHANGE synchronously on the project message bus. Adding a module with remote
 * server support creates its file event processor, and removing a supported module disposes that
 * processor and clears its hash cache.
 */
package com.talnolio.javarebel.idea.plugin.module;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.ModuleListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.util.messages.Topic;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteModuleCache;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteStateManager;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RebelModuleManager implements Disposable{
  private static final Log log = Log.getInstance(RebelModuleManager.class);
  /**
   * Subscribers receive a bare Runnable with no details, so they must re-read getSupportedModules
   * to learn what changed.
   */
  public static final Topic<Runnable> REBEL_MODULES_CHANGE = new Topic<>("Xml configuration changes", Runnable.class);
  /**
   * In a TreeSet, contains and remove are decided by the comparator rather than equals.
   */
  private final Set<Module> supportedModules = new TreeSet<>(UiUtil.MODULE_COMPARATOR);
  private final Project project;

  public RebelModuleManager(Project project) {
    this.project = project;
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      moduleAdded(module);
    }
  }

  public static RebelModuleManager getInstance(Project project) {
    return project.getService(RebelModuleManager.class);
  }

  public Collection<Module> getSupportedModules() {
    // Read-only view of the live set, so callers see later additions and removals.
    return Collections.unmodifiableSet(supportedModules);
  }

  @Override
  public void dispose() {
    // Releases the per-module caches for every module now in the project, supported or not;
    // supportedModules itself is left as it is.
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      RemotingUtils.moduleDisposed(module);
      RemoteXML.moduleDisposed(module);
      RebelXML.moduleDisposed(module);
      IntellijRemoteModuleCache.moduleDisposed(module);
    }
  }

  private void moduleAdded(Module module) {
    // Disposed modules are skipped, so a late event cannot add them back.
    if (module.isDisposed()) return;
    // A module already in the set is skipped, so the repeated calls from rootsChanged publish
    // nothing. A module that is not allowed stays out but is checked again on the next call.
    if (!supportedModules.contains(module) && new RebelXmlUtils(module).isRebelXmlAllowed()) {
      log.debug("moduleAdded {}", module.getName());
      supportedModules.add(module);
      // Any failure while building the processor is logged and swallowed. The module stays in the
      // set and the change is still published.
      try {
        IntellijIdeModule ideModule = new IntellijIdeModule(module);
        if (ideModule.isRemoteServerSupportEnabled()) {
          IntellijFileEventProcessorManager.getInstance().createProcessor(module);
        }
      } catch (Throwable th) {
        log.error("got error when creating IntellijFileEventProcessor ", th);
      }
      // syncPublisher runs the subscribers on the calling thread before this method returns.
      project.getMessageBus().syncPublisher(REBEL_MODULES_CHANGE).run();
    }
  }

  public static class RebelModuleManagerListener implements ModuleListener {
    @Override
    public void modulesAdded(@NotNull Project project, @NotNull List<? extends Module> modules) {
      RebelModuleManager instance = RebelModuleManager.getInstance(project);
      for (Module module : modules) {
        instance.moduleAdded(module);
      }
    }

    @Override
    public void moduleRemoved(@NotNull Project project, @NotNull Module module) {
      // The caches are cleared for every removed module. The processor and hash cleanup and the
      // change event happen only if the module was in the set.
      RemotingUtils.moduleDisposed(module);
      RemoteXML.moduleDisposed(module);
      RebelXML.moduleDisposed(module);
      IntellijRemoteModuleCache.moduleDisposed(module);
      if (getInstance(project).supportedModules.remove(module)) {
        log.debug("moduleRemoved {}", module.getName());
        IntellijFileEventProcessorManager.getInstance().dispose(module);
        IntellijRemoteStateManager.getInstance().removeHashCache(module);
        project.getMessageBus().syncPublisher(REBEL_MODULES_CHANGE).run();
      }
    }
  }

  public static class RebelModuleManagerRootListener implements ModuleRootListener {
    @Override
    public void rootsChanged(@NotNull ModuleRootEvent event) {
      Object source = event.getSource();
      // Only events whose source is a Project trigger the rescan. The rescan only adds modules and
      // never removes one that is no longer allowed.
      if (source instanceof Project) {
        long start = System.currentTimeMillis();
        RebelModuleManager manager = RebelModuleManager.getInstance((Project) source);
        Module[] modules = ModuleManager.getInstance((Project) source).getModules();
        for (Module module : modules) {
          manager.moduleAdded(module);
        }
        // The elapsed time covers the whole rescan, including any processor creation and event
        // publishing.
        log.debug("rootsChanged took {}ms for {} modules", (System.currentTimeMillis() - start), modules.length);
      }
    }
  }
}
