/*
 * Keeps the settings tab's edits in a shared GeneralSubTabModel and turns them into stored
 * settings and XML files on disk. Each setter writes to the model, and setters that can change the
 * custom folder's validity also recompute its status message. On apply, the folder is validated on
 * the caller's thread and one RebelXmlApplyAction is chosen. A background task then writes the
 * module and facet settings and generates, moves or deletes rebel.xml and rebel-remote.xml,
 * reporting progress through the model's messages and a BackgroundApplyListener.
 */
package com.talnolio.javarebel.idea.plugin.facet.tabs;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.javarebel.idea.plugin.xml.XMLEntity;
import com.talnolio.javarebel.idea.plugin.xml.external.ExternalXmlGenerationFailure;
import com.talnolio.javarebel.idea.plugin.xml.external.RebelXmlGenerationMetrics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.feature.external.RebelXmlAction;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Holds no state besides the model, so a new instance over the same model behaves the same; calls
 * are expected from the settings UI and from the background apply task.
 */
class GeneralSubTabController {

  private static final Log log = Log.getInstance(GeneralSubTabController.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(GeneralSubTabController.class);

  /**
   * Shared with the UI and written from the background task, which sets the apply-in-progress flag
   * and the generation status messages.
   */
  private final GeneralSubTabModel model;

  GeneralSubTabController(@NotNull GeneralSubTabModel model) {
    this.model = model;

    // call this here to calculate initial state
    generateErrorMessageForCustomPath();
  }

  /**
   * The generation message is cleared because an earlier result no longer applies. The folder
   * check is rerun because it only reports errors while enabled.
   */
  void setRebelEnabled(boolean rebelEnabled) {
    model.setRebelEnabled(rebelEnabled);
    model.setRebelXmlGenerationMessage(GeneralSubTabModel.StatusMessage.emptyMessage());
    generateErrorMessageForCustomPath();
  }

  void openRebelXmlFile() {
    RebelXML.getInstance(model.getModule()).openFile();
  }

  /**
   * Revalidated because the default folder may itself be missing or excluded.
   */
  void restoreCustomXmlPathToDefault() {
    model.setCustomRebelXmlPath(model.getDefaultRelativeRebelXmlPath());
    generateErrorMessageForCustomPath();
  }

  void setUseCustomRebelXmlPath(boolean useCustomRebelXmlPath) {
    model.setUseCustomRebelXmlPath(useCustomRebelXmlPath);
    generateErrorMessageForCustomPath();
  }

  /**
   * Only the trimmed text is checked for blankness elsewhere, so trimming here keeps stored and
   * compared values aligned.
   */
  void setCustomRebelXmlPath(@NotNull String customRebelXmlPath) {
    final String origText = customRebelXmlPath.trim();
    // remove duplicate and trailing file separators
    final String normalized = FilenameUtils.normalizeNoEndSeparator(origText);
    // On Unix, "  src//main/resources/ " becomes "src/main/resources". When
    // normalizeNoEndSeparator returns null, as for a path that climbs above its root such as
    // "../../x", the trimmed text is kept unchanged.
    final String path = normalized == null ? origText : normalized;
    // to make sure that we always save the path with / inside
    model.setCustomRebelXmlPath(FilenameUtils.separatorsToUnix(path));
    generateErrorMessageForCustomPath();
  }

  /**
   * Changing the type makes the previous generation result stale, so its message is cleared; the
   * custom folder check does not depend on the type.
   */
  void setRebelXmlGenerationType(GeneralSubTabModel.RebelXmlGenerationType generationType) {
    model.setRebelXmlGenerationType(generationType);
    model.setRebelXmlGenerationMessage(GeneralSubTabModel.StatusMessage.emptyMessage());
  }

  void setUseRelativePathsInXml(boolean useRelativePathsInXml) {
    model.setUseRelativePathsInXml(useRelativePathsInXml);
  }

  /**
   * Runs the checks in order and keeps only the first failure. If the module is disabled or no
   * custom folder is used, the result stays empty, so any earlier error is replaced by an empty
   * message.
   */
  private void generateErrorMessageForCustomPath() {
    String result = "";
    if (model.isRebelEnabled() && model.isUseCustomRebelXmlPath()) {
      String normalizedPath = model.getCustomRebelXmlPath();
      Path moduleFolder = RebelXmlUtils.getModulePath(model.getModule());
      // Passing false skips a refresh, so only folders already known to the virtual file system
      // resolve here.
      VirtualFile moduleVfsFolder = VfsUtil.findFileByIoFile(moduleFolder.toFile(), false);
      VirtualFile rebelXmlFolder = moduleVfsFolder == null ? null : moduleVfsFolder.findFileByRelativePath(normalizedPath);
      log.debug("Custom rebel.xml path '{}' in module root '{}' VFS:'{}' resolved to '{}'", normalizedPath, moduleFolder, moduleVfsFolder, rebelXmlFolder
      );
      if (rebelXmlFolder == null || !rebelXmlFolder.exists()) {
        result = "Specified folder does not exist!";
      } else if (normalizedPath.startsWith(".idea/") || normalizedPath.equals(".idea")) {
        result = "Specified folder is Intellij IDEA settings folder.";
      } else {
        // checking proper folder
        String fullFilePath = rebelXmlFolder.getCanonicalPath();
        // checking exclusions
        for (VirtualFile root : ModuleRootManager.getInstance(model.getModule()).getExcludeRoots()) {
          // With strict set to false, a folder equal to an exclude root also counts as excluded,
          // not only folders below it.
          if (FileUtil.isAncestor(root.getPath(), fullFilePath, false)) {
            result = "Specified folder is marked as excluded!";
            break;
          }
        }
        // A path such as "../other" can resolve to an existing folder, but it has no relative path
        // under the module folder, so it is rejected here.
        if (result.isEmpty() && findRelativePath(rebelXmlFolder, moduleVfsFolder) == null) {
          result = "Please select a folder that is under module root folder.";
        }
      }

      log.debug("rebel.xml custom dir validation result: {}", result);
    }

    GeneralSubTabModel.StatusMessage customRebelXmlPathMessage = result.isEmpty()
      ? GeneralSubTabModel.StatusMessage.emptyMessage()
      : GeneralSubTabModel.StatusMessage.errorMessage(result);
    model.setCustomRebelXmlPathMessage(customRebelXmlPathMessage);
  }

  /**
   * Returns null when file is not under ancestor; the result uses the platform separator.
   */
  @Nullable
  String findRelativePath(@NotNull final VirtualFile file,
                          @NotNull final VirtualFile ancestor) {
    return VfsUtil.getRelativePath(file, ancestor, File.separatorChar);
  }

  /**
   * Resolves the stored custom path against the module folder whether or not the custom option is
   * on. For module "/work/app" and custom "web", the result is "/work/app/web" if that exists,
   * else "/work/app".
   */
  @Nullable
  String findModuleWorkingDir() {
    Path moduleFolder = RebelXmlUtils.getModulePath(model.getModule());
    Path workingDir = moduleFolder.resolve(model.getCustomRebelXmlPath());
    return Files.exists(workingDir) ? workingDir.toAbsolutePath().toString() : moduleFolder.toAbsolutePath().toString();
  }

  /**
   * Compares the folder the current options point to with the parent of the existing rebel.xml;
   * only a differing path counts as a move.
   */
  private boolean willRebelXmlHaveNewLocation() {
    RebelXML rebelXML = RebelXML.getInstance(model.getModule());
    Path newFolder = makeXmlFolderPathForCurrentOptions().toPath();
    log.info("New folder for XML files is {}", newFolder);
    Path oldFolder = rebelXML.getPath().getParent();
    if (newFolder.equals(oldFolder)) {
      log.info("XML files will not be moved because target folder is the same {}", newFolder);
      return false;
    }
    return true;
  }

  /**
   * Moves both descriptors, so rebel-remote.xml follows rebel.xml even when only rebel.xml was
   * asked for.
   */
  private void moveExistingXmlFiles() {
    RebelXML rebelXML = RebelXML.getInstance(model.getModule());
    RemoteXML remoteXML = RemoteXML.getInstance(model.getModule());
    File newFolder = makeXmlFolderPathForCurrentOptions();
    moveXmlDescriptorsToNewFolder(rebelXML, remoteXML, newFolder);
  }

  /**
   * A custom path is used only when the option is on and the path is not blank; a custom value of
   * "  " falls back to the default relative path.
   */
  @NotNull
  private File makeXmlFolderPathForCurrentOptions() {
    String moduleDirPath = RebelXmlUtils.getModulePath(model.getModule()).toString();
    String moduleSubpathToXmlFolder = model.getDefaultRelativeRebelXmlPath();
    if (model.isUseCustomRebelXmlPath()) {
      String value = StringUtils.trimToNull(model.getCustomRebelXmlPath());
      moduleSubpathToXmlFolder = value == null ? moduleSubpathToXmlFolder : value;
    }
    return new File(moduleDirPath, moduleSubpathToXmlFolder);
  }

  /**
   * The target folder is never created here; if it is missing nothing moves. Missing source files
   * are skipped one by one in moveFileToFolder.
   */
  private void moveXmlDescriptorsToNewFolder(RebelXML rebelXML, RemoteXML remoteXML, File toFolder) {
    VirtualFile newTargetFolder = findVirtualFile(toFolder);
    if (newTargetFolder == null) {
      log.warn("Can't move rebel xml files into new folder because it is not found : {}", toFolder);
      return;
    }
    File rebelXmlFile = rebelXML.getPath().toFile();
    File rebelRemoteFile = remoteXML.getPath().toFile();
    moveFileToFolder(VfsUtil.findFileByIoFile(rebelXmlFile, true), newTargetFolder);
    moveFileToFolder(VfsUtil.findFileByIoFile(rebelRemoteFile, true), newTargetFolder);
  }

  private VirtualFile findVirtualFile(File file) {
    // The refresh lets a folder created on disk after the last scan be found.
    return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
  }

  /**
   * Virtual file changes need a write action on the dispatch thread. From a background thread the
   * move is queued with invokeLater and runs after this method returns, so callers must not expect
   * the file at its new place right away.
   */
  private void moveFileToFolder(final VirtualFile file, final VirtualFile newTargetFolder) {
    if (file == null || !file.exists()) {
      return;
    }
    Runnable r = () -> moveFileToFolderInsideWriteAction(file, newTargetFolder);

    Application application = ApplicationManager.getApplication();
    if (application.isDispatchThread()) {
      application.runWriteAction(r);
    } else {
      application.invokeLater(() -> application.runWriteAction(r));
    }
  }

  /**
   * A file with the same name in the target is deleted first so the move does not collide. An
   * IOException is only logged, so the apply carries on without the move.
   */
  private void moveFileToFolderInsideWriteAction(@NotNull VirtualFile file, @NotNull VirtualFile newTargetFolder) {
    try {
      if (!newTargetFolder.equals(file.getParent())) {
        VirtualFile old = newTargetFolder.findChild(file.getName());
        if (old != null) {
          old.delete(XMLEntity.DELETE_REQUESTOR);
        }
        file.move(this, newTargetFolder);
        log.info("{} moved into new parent folder {}", file.getName(), newTargetFolder);
      } else {
        log.info("XML file '" + file.getName() + "' not moved because target folder is the same: {}",
          newTargetFolder);
      }
    } catch (IOException e) {
      log.warn("Can't move {} into new parent folder: {}", file.getName(), newTargetFolder, e);
    }
  }

  /**
   * applyFacetSettings has already stored the external type by the time this runs, so the IDE type
   * is saved here again to make the fallback persist.
   */
  private void markExternalXmlNotSupported() {
    if (model.getRebelXmlGenerationType() == GeneralSubTabModel.RebelXmlGenerationType.EXTERNAL_GENERATION) {
      model.setRebelXmlGenerationType(GeneralSubTabModel.RebelXmlGenerationType.IDE_GENERATION);
      // save right away
      model.getIdeModule().setRebelXmlGenerationType(true);
    }
  }

  /**
   * The custom folder is written only when the option is on, so an earlier custom folder stays
   * stored when it is switched off and reset can read it back. The generation type is stored as a
   * boolean, true meaning IDE generation.
   */
  private void applyFacetSettings(boolean generationTypeChanged) {
    model.getIdeModule().setJRebelEnabled(model.isRebelEnabled());
    model.getFacetConfiguration().setOverrideStandardXmlFolder(model.isUseCustomRebelXmlPath());
    if (model.isUseCustomRebelXmlPath()) {
      model.getFacetConfiguration().setXmlDir(model.getCustomRebelXmlPath());
    }
    model.getIdeModule().setRebelXmlGenerationType(model.getRebelXmlGenerationType() == GeneralSubTabModel.RebelXmlGenerationType.IDE_GENERATION);
    if (generationTypeChanged) {
      model.getIdeModule().setExternalGenerationNoAutoconvert(true);
    }
    model.getFacetConfiguration().setUseRelativePathsInXml(model.isUseRelativePathsInXml());
  }

  /**
   * Refreshes first so exists() matches the disk. For the generating actions, an old rebel.xml is
   * removed when the type changed or its folder changes, before updateForLocationChange picks the
   * new path. The finally block refreshes the state even after a failure.
   */
  private void applyChangesToRebelXml(RebelXmlApplyAction rebelXmlAction, boolean generationTypeChanged, BackgroundApplyListener listener) throws Exception {
    RebelXML rebelXML = RebelXML.getInstance(model.getModule());
    rebelXML.refresh();
    try {
      if (rebelXmlAction == RebelXmlApplyAction.GENERATE_NEW_XML
        || rebelXmlAction == RebelXmlApplyAction.REGENERATE_REBEL_XML
        || rebelXmlAction == RebelXmlApplyAction.FORCE_REGENERATE_BOTH_XML_FILES) {
        // Short-circuits: the location check runs only when the generation type is unchanged.
        boolean deleteOldRebelXml = generationTypeChanged || willRebelXmlHaveNewLocation();
        if (deleteOldRebelXml && rebelXML.exists()) {
          rebelXML.delete();
        }
        rebelXML.updateForLocationChange();
        rebelXML.refresh();
        generateXmlFiles(rebelXmlAction, listener);
        if (generationTypeChanged) {
          boolean useExternal = model.getRebelXmlGenerationType() == GeneralSubTabModel.RebelXmlGenerationType.EXTERNAL_GENERATION;
          if (useExternal) {
            consoleLog.info("Module {} switched to external rebel.xml generation.", model.getModule().getName());
          }

          RebelXmlAction action = useExternal ? RebelXmlAction.MANUAL_CONVERT_IDE : RebelXmlAction.MANUAL_CONVERT_EXTERNAL;
          RebelXmlGenerationMetrics.sendConvertMessage(action, 1);
        }
      } else if (rebelXmlAction == RebelXmlApplyAction.MOVE_EXISTING_XML) {
        moveExistingXmlFiles();
      } else if (rebelXmlAction == RebelXmlApplyAction.DELETE_XML) {
        rebelXML.delete();
      }
    } finally {
      rebelXML.updateForLocationChange();
      // update rebel.xml configuration
      rebelXML.refresh();
    }
  }

  /**
   * The order sets the priority. A disabled module always gets DELETE_XML. For an enabled module,
   * a forced run beats a type or relative-path change, which beats a missing file, which beats a
   * moved folder. For example, enabled, not forced, unchanged, and rebel.xml absent gives
   * GENERATE_NEW_XML.
   */
  private RebelXmlApplyAction calculateNeededActionForRebelXml(boolean forceRegenerateRebelXml, boolean generationTypeChanged) {
    RebelXML rebelXml = RebelXML.getInstance(model.getModule());
    rebelXml.refresh();
    if (model.isRebelEnabled()) {
      if (forceRegenerateRebelXml) {
        return RebelXmlApplyAction.FORCE_REGENERATE_BOTH_XML_FILES;
      } else if (generationTypeChanged || rebelXmlShouldBeRegenerated(rebelXml) || isUseRelativePathModified()) {
        return RebelXmlApplyAction.REGENERATE_REBEL_XML;
      } else if (!rebelXml.exists()) {
        return RebelXmlApplyAction.GENERATE_NEW_XML;
      } else if (isRebelXmlPathModified() && willRebelXmlHaveNewLocation()) {
        return RebelXmlApplyAction.MOVE_EXISTING_XML;
      } else {
        return RebelXmlApplyAction.DO_NOTHING;
      }
    } else {
      return RebelXmlApplyAction.DELETE_XML;
    }
  }

  /**
   * Reads the saved override flag, not the edited one. It reports true when the existing rebel.xml
   * sits outside the standard XML root.
   */
  private boolean rebelXmlShouldBeRegenerated(RebelXML rebelXml) {
    // check rebel xml only if override standard folder option is not set
    if (!model.getFacetConfiguration().isOverrideStandardXmlFolder()) {
      Path oldRebelXmlRoot = rebelXml.getPath().getParent();
      Path xmlRoot = new RebelXmlUtils(model.getModule()).findStandardXMLRoot();
      return !oldRebelXmlRoot.equals(xmlRoot);
    }
    return false;
  }

  /**
   * Validation runs on the calling thread; on failure the message is shown, the exception is
   * rethrown and nothing is applied. The action is chosen from the model as it is now. When
   * nothing changed and the action is DO_NOTHING, no task starts and the listener is never called.
   */
  void apply(boolean forceRegenerateXmlFiles, BackgroundApplyListener listener) throws ConfigurationException {
    try {
      validate();
    } catch (ConfigurationException e) {
      model.setRebelXmlGenerationMessage(GeneralSubTabModel.StatusMessage.errorMessage(e.getMessage()));
      log.debug("Configuration error: {}", e.getMessage());
      throw e;
    }

    boolean generationTypeChanged = isGenerationTypeModified();

    RebelXmlApplyAction rebelXmlAction = calculateNeededActionForRebelXml(forceRegenerateXmlFiles, generationTypeChanged);

    if (isModified() || rebelXmlAction != RebelXmlApplyAction.DO_NOTHING) {
      applySettingsInBackgroundTask(listener, generationTypeChanged, rebelXmlAction);
    }
  }

  /**
   * The task cannot be cancelled. The in-progress flag is cleared on both paths. The listener sees
   * preApply, then preGeneration only for the generating actions, then either onSuccess or
   * onException.
   */
  private void applySettingsInBackgroundTask(BackgroundApplyListener listener, boolean generationTypeChanged, RebelXmlApplyAction rebelXmlAction) {
    String taskName = String.format("Updating JRebel settings for module %s ...", model.getModule().getName());
    ProgressManager.getInstance().run(new Task.Backgroundable(model.getModule().getProject(), taskName, false) {

      public void run(@NotNull ProgressIndicator progressIndicator) {
        try {
          model.setApplyInProgress(true);
          model.setRebelXmlGenerationMessage(GeneralSubTabModel.StatusMessage.emptyMessage());

          listener.preApply();

          applyFacetSettings(generationTypeChanged);

          // generating all possible xml files for module
          applyChangesToRebelXml(rebelXmlAction, generationTypeChanged, listener);

          model.setApplyInProgress(false);

          listener.onSuccess();
        } catch (Exception e) {
          model.setApplyInProgress(false);
          String errorMessage = e.getMessage();
          // Exceptions without a message still show something, such as the exception's class name.
          if (errorMessage == null) {
            errorMessage = e.toString();
          }
          model.setRebelXmlGenerationMessage(GeneralSubTabModel.StatusMessage.errorMessage(errorMessage));

          listener.onException(e);
          log.debug("Configuration error", e);
        }
      }
    });
  }

  /**
   * Only REGENERATE_REBEL_XML and FORCE_REGENERATE_BOTH_XML_FILES force a rewrite;
   * GENERATE_NEW_XML passes false. rebel-remote.xml is regenerated only on a forced run with
   * remoting on. Otherwise, with remoting on, the existing files are moved to the current folder.
   */
  private void generateXmlFiles(RebelXmlApplyAction rebelXmlApplyAction, BackgroundApplyListener listener) throws Exception {
    Module module = model.getModule();
    consoleLog.info("Generating XML configuration for module {} ...", module.getName());
    try {
      model.setRebelXmlGenerationMessage(GeneralSubTabModel.StatusMessage.infoMessage("Generating XML configuration files ..."));
      listener.preGeneration();

      generateRebelXmlWithError(shouldRegenerateRebelXml(rebelXmlApplyAction));

      boolean generateRemoteXml = shouldRegenerateRemoteXml(rebelXmlApplyAction);
      if (generateRemoteXml) {
        RemoteXML.getInstance(module).enableRemoting(true);
        model.setRebelXmlGenerationMessage(GeneralSubTabModel.StatusMessage.infoMessage("Successfully generated rebel.xml and rebel-remote.xml."));
      } else {
        if (RemotingUtils.getInstance(module).isRemotingEnabled()) {
          moveExistingXmlFiles();
        }
        model.setRebelXmlGenerationMessage(GeneralSubTabModel.StatusMessage.infoMessage("Successfully generated rebel.xml."));
      }

      consoleLog.info("rebel.xml for module {} successfully generated.", module.getName());
      if (generateRemoteXml) {
        consoleLog.info("rebel-remote.xml for module {} successfully generated.", module.getName());
      }
    } catch (final Exception e) {
      String errorMessage = e.getMessage();
      if (errorMessage == null) {
        errorMessage = e.toString();
      }
      model.setRebelXmlGenerationMessage(GeneralSubTabModel.StatusMessage.errorMessage(errorMessage));
      throw e;
    }
  }

  /**
   * In external mode, a failure switches the module to IDE generation and retries once. The
   * original exception is rethrown either way, so the apply reports failure even when the retry
   * succeeded. A failing retry is swallowed and only logged. In IDE mode the failure is rethrown
   * as it is.
   */
  private void generateRebelXmlWithError(boolean forceRegenerateRebelXml) {
    Module module = model.getModule();

    RebelXML rebelXML = RebelXML.getInstance(module);
    try {
      rebelXML.generateWithError(forceRegenerateRebelXml);
    } catch (ExternalXmlGenerationFailure exception) {
      if (model.getRebelXmlGenerationType() == GeneralSubTabModel.RebelXmlGenerationType.EXTERNAL_GENERATION) {
        markExternalXmlNotSupported();
        rebelXML.updateForLocationChange();
        rebelXML.refresh();
        try {
          rebelXML.generateWithError(forceRegenerateRebelXml);
          consoleLog.error("Switched back to IDE rebel.xml generation for module {}. {}", module.getName(), exception.getMessage(), exception);
        } catch (Exception ignored) {
          consoleLog.error("Generating rebel.xml for module {} failed. {}", module.getName(), exception.getMessage(), exception);
        }
      }

      throw exception;
    }
  }

  /**
   * Recomputes the folder message first so the check never uses a stale result; the exception text
   * embeds the message's string form.
   */
  void validate() throws ConfigurationException {
    generateErrorMessageForCustomPath();
    GeneralSubTabModel.StatusMessage customPathMessage = model.getCustomRebelXmlPathMessage();
    if (customPathMessage.isError()) {
      throw new ConfigurationException(String.format("Please fix XML path issue: %s", customPathMessage));
    }
  }

  /**
   * Loads the saved state into the model; a missing stored folder (null) becomes the default
   * relative path.
   */
  void reset(boolean rebelEnabled) {
    model.setRebelEnabled(rebelEnabled);

    model.setRebelXmlGenerationType(
      model.getIdeModule().isIdeRebelXmlGenerationType() ?
        GeneralSubTabModel.RebelXmlGenerationType.IDE_GENERATION : GeneralSubTabModel.RebelXmlGenerationType.EXTERNAL_GENERATION
    );

    String customXmlPath = model.getFacetConfiguration().getXmlDir();
    // fall back to the default path if no custom path is set
    if (customXmlPath == null) {
      customXmlPath = model.getDefaultRelativeRebelXmlPath();
    }
    model.setCustomRebelXmlPath(customXmlPath);

    model.setUseCustomRebelXmlPath(model.getFacetConfiguration().isOverrideStandardXmlFolder());
  }

  /**
   * Compares each edited value with its saved counterpart; any single difference makes the tab
   * modified.
   */
  boolean isModified() {
    if (model.getIdeModule().isJRebelEnabled() != model.isRebelEnabled()) {
      return true;
    }
    return isRebelXmlPathModified() || isGenerationTypeModified() || isUseRelativePathModified();
  }

  private boolean isUseRelativePathModified() {
    return model.isUseRelativePathsInXml() != model.getFacetConfiguration().isUseRelativePathsInXml();
  }

  /**
   * The edited path is trimmed to null before a case-sensitive compare, so "" against a saved null
   * is unchanged, but "Web" against "web" counts as changed.
   */
  private boolean isRebelXmlPathModified() {
    // differs from saved setting
    if (model.isUseCustomRebelXmlPath() != model.getFacetConfiguration().isOverrideStandardXmlFolder()) {
      return true;
    }

    // custom path differs from saved path
    if (model.isUseCustomRebelXmlPath()) {
      return !Strings.CS.equals(StringUtils.trimToNull(model.getCustomRebelXmlPath()), model.getFacetConfiguration().getXmlDir());
    }

    return false;
  }

  private boolean isGenerationTypeModified() {
    // The saved value is a boolean where true means IDE generation, so it is compared with the
    // edited type reduced to the same form.
    boolean isIdeGeneration = model.getRebelXmlGenerationType() == GeneralSubTabModel.RebelXmlGenerationType.IDE_GENERATION;
    return model.getIdeModule().isIdeRebelXmlGenerationType() != isIdeGeneration;
  }

  /**
   * FORCE_REGENERATE_BOTH_XML_FILES and REGENERATE_REBEL_XML both force a rewrite of rebel.xml;
   * the other actions let an existing file stand.
   */
  private boolean shouldRegenerateRebelXml(RebelXmlApplyAction rebelXmlApplyAction) {
    return rebelXmlApplyAction == RebelXmlApplyAction.REGENERATE_REBEL_XML
      || rebelXmlApplyAction == RebelXmlApplyAction.FORCE_REGENERATE_BOTH_XML_FILES;
  }

  /**
   * Both conditions must hold: a forced run and remoting switched on for the module.
   */
  private boolean shouldRegenerateRemoteXml(RebelXmlApplyAction rebelXmlApplyAction) {
    return rebelXmlApplyAction == RebelXmlApplyAction.FORCE_REGENERATE_BOTH_XML_FILES &&
      (RemotingUtils.getInstance(model.getModule()).isRemotingEnabled());
  }

  /**
   * Exactly one value is chosen per apply by calculateNeededActionForRebelXml and then drives
   * applyChangesToRebelXml.
   */
  private enum RebelXmlApplyAction {
    MOVE_EXISTING_XML,
    GENERATE_NEW_XML,
    REGENERATE_REBEL_XML,
    FORCE_REGENERATE_BOTH_XML_FILES,
    DELETE_XML,
    DO_NOTHING
  }

  /**
   * Called from within the background task's run method, in the order described for
   * applySettingsInBackgroundTask.
   */
  interface BackgroundApplyListener {
    void preApply();
    void preGeneration();
    void onSuccess();

    void onException(Exception e);
  }
}
