package org.zeroturnaround.jrebel.client;

import java.io.File;

import org.zeroturnaround.common.util.JarUtil;

/**
 * A JRebel agent jar. Constructing one checks that the file is a readable jar whose manifest names
 * a version, and throws IllegalArgumentException otherwise.
 */
public class JRebelJar {

  private final File file;
  private final String version;

  public JRebelJar(File file) {
    // The order is existence, then readability, then the manifest. Each failure throws with its
    // own message.
    if (file == null || !file.isFile()) {
      throw new IllegalArgumentException("File not found: " + file);
    }
    if (!file.canRead()) {
      throw new IllegalArgumentException("Can't read file: " + file);
    }
    String v = JarUtil.getJarImplementationVersionString(file);
    // The implementation version is preferred. The specification version is used only when the jar
    // has no implementation version.
    if (v == null) {
      v = JarUtil.getJarSpecificationVersionString(file);
    }
    if (v == null) {
      throw new IllegalArgumentException("Not an agent jar (no version in its manifest): " + file);
    }
    this.file = file;
    this.version = v;
  }

  public File getFile() {
    return file;
  }

  public String getVersionString() {
    return version;
  }

  /** The version with the agent's build time (JRebel-Implementation) when the manifest has it. */
  public String getHumanReadableVersionInfo() {
    String build = JarUtil.jrebelBuildTimestamp2HumanView(JarUtil.getJRebelImplementation(file));
    // Without a build time the plain version is shown. With one, the text reads as the version
    // followed by the build time in parentheses.
    return build.isEmpty() ? version : version + " (" + build + ")";
  }

  @Override
  public String toString() {
    return file.getAbsolutePath();
  }
}
