package org.zeroturnaround.jrebel.client.xmlgen;

/** The build tool that generates a module's rebel.xml when the IDE does not. */
public enum BuildTool {
  MAVEN,
  GRADLE;

  /** "maven" or "gradle". */
  public String getName() {
    // The English locale keeps lowercasing independent of the default locale.
    return name().toLowerCase(java.util.Locale.ENGLISH);
  }
}
