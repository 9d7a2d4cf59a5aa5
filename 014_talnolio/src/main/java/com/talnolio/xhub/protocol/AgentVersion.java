/*
 * Holds an agent's spec version string and numeric implementation version; toString renders them
 * as "spec (impl)", for example "2.1 (37)".
 */
package com.talnolio.xhub.protocol;

public class AgentVersion {

  public final String specVersion;
  public final long implVersion;

  private AgentVersion() {
    specVersion = null;
    implVersion = 0;
  }

  public AgentVersion(String specVersion, long implVersion) {
    this.specVersion = specVersion;
    this.implVersion = implVersion;
  }

  @Override
  public String toString() {
    return String.format("%s (%s)", specVersion, implVersion);
  }
}
