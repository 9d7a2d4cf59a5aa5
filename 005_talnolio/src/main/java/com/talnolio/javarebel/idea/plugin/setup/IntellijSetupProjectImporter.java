/*
 * Matches modules, as the IDE loads them, by name against a list of setup import entries and adds
 * a JRebel facet configured from the matching entry. importProjects copies the list and registers
 * a module-load listener. Each loaded module then goes through the lookup, a facet import run on
 * the event thread under a write action, and finally removal from the pending list plus marking in
 * the shared import cache. The pending list is read by the listener callback and shrunk after each
 * success, so those steps lock on it. dispose releases the listener.
 */
package com.talnolio.javarebel.idea.plugin.setup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.facet.FacetUtil;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProject;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProjectsCache;
import org.zeroturnaround.jrebel.ide.common.setup.SetupProjectImporter;

/**
 * Attempts to match imported projects with IDE projects and enable JRebel for them
 */
public class IntellijSetupProjectImporter implements SetupProjectImporter, Disposable {

  /**
   * Writes to the user-facing JRebel console, while the logger below is for internal diagnostics.
   */
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(IntellijSetupProjectImporter.class);

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IntellijSetupProjectImporter.class);

  /**
   * Entries still waiting for a matching module; null until importProjects first runs.
   */
  private List<SetupImportProject> setupImportProjects = null;

  /**
   * Handle of the active module-load listener, so it can be replaced or released.
   */
  private Disposable disposable = null;

  @Override
  public void importProjects(@NotNull List<SetupImportProject> setupImportProjects) {
    // Copied so that removing imported entries never changes the caller's list.
    this.setupImportProjects = new ArrayList<>(setupImportProjects);
    // An empty list registers nothing, so any earlier listener stays active but now finds no
    // match.
    if (!this.setupImportProjects.isEmpty()) {
      // Releases the previous listener so that each loaded module is handled by only one callback.
      if (this.disposable != null) {
        this.disposable.dispose();
      }
      this.disposable = IntellijListenerUtil.listenForLoadedModules((project, module) -> importJRebelFacetForModule(module));
    }
  }

  /**
   * @param module freshly loaded module
   */
  private void importJRebelFacetForModule(Module module) {
    // Modules loaded before importProjects has set the list are ignored.
    if (this.setupImportProjects == null) {
      return;
    }
    SetupImportProject setupImportProject = findSetupImportProjectForModule(module);
    if (setupImportProject != null) {
      boolean importSuccessful = importFacet(setupImportProject, module);
      if (importSuccessful) {
        // Only a successful import removes the entry, so a failed one stays pending and is retried
        // when a module with the same name loads again.
        markProjectAsImported(setupImportProject);
      }
    }
  }

  /**
   * @param module freshly loaded module
   * @return SetupImportProject that matches with the provided module
   */
  @Nullable
  private SetupImportProject findSetupImportProjectForModule(Module module) {
    synchronized (this.setupImportProjects) {
      for (SetupImportProject setupImportProject : this.setupImportProjects) {

        // Exact, case-sensitive name match; if several entries share a name, the first in list
        // order wins.
        if (module.getName().equals(setupImportProject.getName())) {
          log.debug("Found facet import candidate module with name {}", module.getName());
          return setupImportProject;
        }

      }
      return null;
    }
  }


  /**
   * @param setupImportProject source of project settings
   * @param module             module that for which setup is made
   */
  private synchronized boolean importFacet(@NotNull SetupImportProject setupImportProject, @NotNull Module module) {
    try {
      JRebelFacet jrebelFacet = JRebelFacet.getInstance(module);
      // An existing facet counts as success, so the entry is marked imported without changing the
      // module's settings.
      if (jrebelFacet != null) {
        log.debug("Skipping importing facet. Facet already exists for module {}", module.getName());
        return true;
      }

      JRebelFacet facet = JRebelFacetAction.createFacet(module);
      Application app = ApplicationManager.getApplication();
      // invokeAndWait blocks this thread until the write action has finished on the event thread;
      // NON_MODAL delays it while a modal dialog is open.
      app.invokeAndWait(() -> app.runWriteAction((Runnable)() -> {
          // The module can be disposed between loading and this run; nothing is changed then, but
          // the method still returns true.
          if (module.isDisposed()) {
            log.info("Module {} got disposed before JRebel facet could be added.", module);
            return;
          }
          // The custom folder is set before JRebel is enabled, so the rebel.xml location update
          // below comes after the folder change.
          if (setupImportProject.isOverrideConfigurationFileLocation()) {
            setCustomDirectory(setupImportProject, module);
          }
          if (setupImportProject.isEnableJRebel()) {
            enableJRebel(setupImportProject, module);
            // Remote server support is applied only when JRebel itself is enabled for the entry.
            if (setupImportProject.isEnableRemoteServerSupport()) {
              RemoteXML.getInstance(module).updateForLocationChange();
              boolean overwriteRebelRemoteXml = setupImportProject.isOverwriteRebelRemoteXml();
              RemotingUtils.getInstance(module).initRemoting(overwriteRebelRemoteXml);
              IdeRemoting.getInstance().getConfigurations().setServerSelection(
                new IntellijIdeModule(module), RemoteServerConfigurations.ServerSelection.INSTANCE
              );
            }
          }
          // Runs even when neither option was set, so listeners always see the newly created
          // facet.
          FacetUtil.notifyFacetUpdate(facet);
      }), ModalityState.NON_MODAL);

    } catch (Exception e) {
      log.error("Failed to import JRebel facet for project {} due to exception.", setupImportProject, e);
      return false;
    }

    consoleLog.info("Added JRebel facet for module with name {} from {}.", module.getName(), "jr-setup.json");
    log.info("Imported JRebel facet for module {}.", module.getName());
    return true;
  }

  /**
   * Marks the project as successfully imported and prevents its re-import
   */
  private void markProjectAsImported(SetupImportProject setupImportProject) {
    synchronized (this.setupImportProjects) {
      // Cache marking and list removal happen under the same lock, so a concurrent lookup cannot
      // see the entry after it has been marked.
      SetupImportProjectsCache.getInstance().markProjectAsImported(setupImportProject);
      this.setupImportProjects.remove(setupImportProject);
    }
  }

  private void setCustomDirectory(@NotNull SetupImportProject project, @NotNull Module module) {
    JRebelFacet facet = JRebelFacetAction.createFacet(module);
    JRebelFacetConfiguration facetConfiguration = (JRebelFacetConfiguration)facet.getConfiguration();
    // Turns on the folder override and stores the normalized path as the XML directory.
    facetConfiguration.setOverrideStandardXmlFolder(true);
    facetConfiguration.setXmlDir(getNormalizedCustomFolderPathValue(project.getConfigurationFileLocation()));
  }

  private void enableJRebel(@NotNull SetupImportProject project, @NotNull Module module) {
    RebelXML rebelXml = RebelXML.getInstance(module);
    rebelXml.updateForLocationChange();
    new IntellijIdeModule(module).setJRebelEnabled(true);
    // An existing rebel.xml is kept unless the entry asks for it to be overwritten.
    if (!rebelXml.exists() || project.isOverwriteRebelXml()) {
      rebelXml.generate(false);
    }
  }

  /**
   * Trims, normalizes and converts to forward slashes; for example " /a/b/../c/ " becomes "/a/c".
   * If normalization returns null (for a path that climbs above its root, such as "../x"), the
   * trimmed text is used as it is.
   */
  private String getNormalizedCustomFolderPathValue(String customDirPath) {
    String origText = customDirPath.trim();
    String normalized = FilenameUtils.normalizeNoEndSeparator(origText);
    String path = normalized == null ? origText : normalized;
    return FilenameUtils.separatorsToUnix(path);
  }

  @Override
  public void dispose() {
    if (this.disposable != null) {
      this.disposable.dispose();
    }
  }

}
