/*
 * Pairs a detected server type with its version in final fields; toString joins the type's display
 * name and version text with a space.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator;

public class ContainerInfo {

  private final ServerType serverType;
  private final ServerVersion version;

  /**
   * Type-only form supplies a default ServerVersion so toString still has a version to format.
   */
  public ContainerInfo(ServerType type) {
    this.serverType = type;
    this.version = new ServerVersion();
  }

  public ContainerInfo(ServerType type, ServerVersion version) {
    this.serverType = type;
    this.version = version;
  }

  public ServerVersion getVersion() {
    return version;
  }

  public ServerType getServerType() {
    return serverType;
  }

  public String toString() {
    return this.serverType.getDisplayName() + " " + this.version.toString();
  }
}
