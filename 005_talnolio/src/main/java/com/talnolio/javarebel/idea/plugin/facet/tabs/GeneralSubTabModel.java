/*
 * Holds the editable state of one module's JRebel settings sub-tab: the on/off flag, how the XML
 * configuration is produced, whether a custom XML folder is used and its path, whether relative
 * paths go into the XML, two status messages and an apply-in-progress flag. The constructor seeds
 * these from the IDE module wrapper and facet configuration reached through a ModuleDataDto. After
 * that the setters only overwrite fields, and nothing here writes back to the configuration. The
 * default XML folder path is computed once at construction and serves as the fallback custom path.
 */
package com.talnolio.javarebel.idea.plugin.facet.tabs;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

class GeneralSubTabModel {

  private final ModuleDataDto moduleDataDto;
  private final String defaultRelativeXmlPath;
  private boolean rebelEnabled;
  private RebelXmlGenerationType rebelXmlGenerationType;
  private boolean useCustomRebelXmlPath;
  private String customRebelXmlPath;
  private boolean useRelativePathsInXml;

  private boolean applyInProgress = false;

  private StatusMessage rebelXmlGenerationMessage = StatusMessage.emptyMessage();
  private StatusMessage customRebelXmlPathMessage = StatusMessage.emptyMessage();

  GeneralSubTabModel(ModuleDataDto moduleDataDto, boolean rebelEnabled) {
    this.moduleDataDto = moduleDataDto;
    this.rebelEnabled = rebelEnabled;
    this.defaultRelativeXmlPath = makeRelativePathToXmlFolder();
    // IDE generation is chosen only when the IDE module reports that flag; every other case maps
    // to external generation.
    this.rebelXmlGenerationType = moduleDataDto.getIdeModule().isIdeRebelXmlGenerationType()
        ? RebelXmlGenerationType.IDE_GENERATION
        : RebelXmlGenerationType.EXTERNAL_GENERATION;
    this.useCustomRebelXmlPath = getFacetConfiguration().isOverrideStandardXmlFolder();
    this.customRebelXmlPath = getFacetConfiguration().getXmlDir();
    // A configuration with no stored XML folder falls back to the default relative path, so the
    // @NotNull getter has a value, though that value may be empty when no standard root exists.
    if (this.customRebelXmlPath == null) {
      this.customRebelXmlPath = defaultRelativeXmlPath;
    }
    this.useRelativePathsInXml = getFacetConfiguration().isUseRelativePathsInXml();
  }

  ModuleDataDto getModuleDataDto() {
    return moduleDataDto;
  }

  Module getModule() {
    return moduleDataDto.getModule();
  }

  IntellijIdeModule getIdeModule() {
    return moduleDataDto.getIdeModule();
  }

  JRebelFacetConfiguration getFacetConfiguration() {
    return moduleDataDto.getConfiguration();
  }

  boolean isRebelEnabled() {
    return rebelEnabled;
  }

  void setRebelEnabled(boolean rebelEnabled) {
    this.rebelEnabled = rebelEnabled;
  }

  @NotNull RebelXmlGenerationType getRebelXmlGenerationType() {
    return rebelXmlGenerationType;
  }

  void setRebelXmlGenerationType(@NotNull RebelXmlGenerationType rebelXmlGenerationType) {
    this.rebelXmlGenerationType = rebelXmlGenerationType;
  }

  boolean isUseCustomRebelXmlPath() {
    return useCustomRebelXmlPath;
  }

  void setUseCustomRebelXmlPath(boolean useCustomRebelXmlPath) {
    this.useCustomRebelXmlPath = useCustomRebelXmlPath;
  }

  @NotNull String getCustomRebelXmlPath() {
    return customRebelXmlPath;
  }

  void setCustomRebelXmlPath(@NotNull String customRebelXmlPath) {
    this.customRebelXmlPath = customRebelXmlPath;
  }

  public boolean isUseRelativePathsInXml() {
    return useRelativePathsInXml;
  }

  public void setUseRelativePathsInXml(boolean useRelativePathsInXml) {
    this.useRelativePathsInXml = useRelativePathsInXml;
  }

  @NotNull
  public StatusMessage getRebelXmlGenerationMessage() {
    return rebelXmlGenerationMessage;
  }

  public void setRebelXmlGenerationMessage(@NotNull StatusMessage rebelXmlGenerationMessage) {
    this.rebelXmlGenerationMessage = rebelXmlGenerationMessage;
  }

  @NotNull
  public StatusMessage getCustomRebelXmlPathMessage() {
    return customRebelXmlPathMessage;
  }

  public void setCustomRebelXmlPathMessage(@NotNull StatusMessage customRebelXmlPathMessage) {
    this.customRebelXmlPathMessage = customRebelXmlPathMessage;
  }

  @NotNull String getDefaultRelativeRebelXmlPath() {
    return defaultRelativeXmlPath;
  }

  /**
   * Returns an empty string when no standard XML root is found. Otherwise it returns the root
   * relative to the module folder, with Unix separators and a trailing slash. For example, module
   * /work/app and root /work/app/src/main/resources give "src/main/resources/". When relativize
   * throws IllegalArgumentException, as with paths on different roots, the root's absolute string
   * is returned unchanged, with platform separators and no slash appended.
   */
  @NotNull
  private String makeRelativePathToXmlFolder() {
    Path moduleFolder = RebelXmlUtils.getModulePath(getModule());
    RebelXmlUtils rebelXmlUtils = new RebelXmlUtils(getModule());
    Path defaultXmlFolder = rebelXmlUtils.findStandardXMLRoot();
    if (defaultXmlFolder == null) {
      return "";
    } else {
      try {
        Path relative = moduleFolder.relativize(defaultXmlFolder);
        String path = FilenameUtils.separatorsToUnix(relative.toString());
        return addUnixSeparatorIfNeeded(path);
      } catch (IllegalArgumentException e) {
        return defaultXmlFolder.toString();
      }
    }
  }

  /**
   * Appends "/" only when it is missing, so "conf" becomes "conf/" and "conf/" stays as it is.
   */
  @NotNull private static String addUnixSeparatorIfNeeded(String path) {
    return path.endsWith("/") ? path : path + "/";
  }

  boolean isApplyInProgress() {
    return applyInProgress;
  }

  void setApplyInProgress(boolean applyInProgress) {
    this.applyInProgress = applyInProgress;
  }

  /**
   * The two ways the rebel XML can be produced, chosen in the constructor from the IDE module's
   * flag.
   */
  enum RebelXmlGenerationType {
    IDE_GENERATION,
    EXTERNAL_GENERATION
  }

  /**
   * An immutable message text paired with an error flag. The factories fix the flag, and toString
   * yields the text alone.
   */
  static class StatusMessage {
    /**
     * A single shared instance returned by every emptyMessage call.
     */
    private static final StatusMessage EMPTY_MESSAGE = new StatusMessage("", false);
    private final String message;
    private final boolean isError;

    private StatusMessage(@NotNull String message, boolean isError) {
      this.message = message;
      this.isError = isError;
    }

    static StatusMessage emptyMessage() {
      return EMPTY_MESSAGE;
    }

    static StatusMessage infoMessage(@NotNull String message) {
      return new StatusMessage(message, false);
    }

    static StatusMessage errorMessage(@NotNull String message) {
      return new StatusMessage(message, true);
    }

    @NotNull
    public String getMessage() {
      return message;
    }

    public boolean isError() {
      return isError;
    }

    @Override
    public String toString() {
      return message;
    }
  }
}
