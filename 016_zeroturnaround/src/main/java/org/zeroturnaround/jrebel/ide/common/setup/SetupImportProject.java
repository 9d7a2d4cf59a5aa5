package org.zeroturnaround.jrebel.ide.common.setup;

/**
 * A project the setup asks the IDE to configure: by module name, whether to enable JRebel and
 * remote server support, where rebel.xml goes, and whether existing files are overwritten.
 */
public class SetupImportProject {

  private final String name;
  private final boolean enableJRebel;
  private final boolean enableRemoteServerSupport;
  private final String configurationFileLocation;
  private final boolean overwriteRebelXml;
  private final boolean overwriteRebelRemoteXml;

  public SetupImportProject(String name, boolean enableJRebel, boolean enableRemoteServerSupport, String configurationFileLocation,
      boolean overwriteRebelXml, boolean overwriteRebelRemoteXml) {
    // name is also the key under which the cache remembers the project as imported.
    this.name = name;
    this.enableJRebel = enableJRebel;
    this.enableRemoteServerSupport = enableRemoteServerSupport;
    this.configurationFileLocation = configurationFileLocation;
    this.overwriteRebelXml = overwriteRebelXml;
    this.overwriteRebelRemoteXml = overwriteRebelRemoteXml;
  }

  public String getName() {
    return name;
  }

  public boolean isEnableJRebel() {
    return enableJRebel;
  }

  public boolean isEnableRemoteServerSupport() {
    return enableRemoteServerSupport;
  }

  /** A custom folder for rebel.xml, or null for the standard one. */
  public String getConfigurationFileLocation() {
    return configurationFileLocation;
  }

  public boolean isOverrideConfigurationFileLocation() {
    // Blank counts as not overridden, so "  " means the standard folder.
    return configurationFileLocation != null && !configurationFileLocation.trim().isEmpty();
  }

  public boolean isOverwriteRebelXml() {
    return overwriteRebelXml;
  }

  public boolean isOverwriteRebelRemoteXml() {
    return overwriteRebelRemoteXml;
  }

  @Override
  public String toString() {
    return "SetupImportProject[" + name + "]";
  }
}
