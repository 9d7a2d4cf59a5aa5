package org.zeroturnaround.common.jvm;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.EnvironmentUtil;

/** A Java runtime that a launch runs on, described through its java executable. */
public abstract class JavaVM {

  @NotNull
  public abstract String pathToJavaExe();

  /** The executable's modification time; 0 when unknown. */
  public abstract long lastModified();

  public abstract boolean isIBM();

  /** The values of {@link JVMUtil#JVM_PROPERTIES}, "" where unknown. */
  @NotNull
  public abstract Map<String, String> getVersionProperties();

  /** Looks the version properties up now, allowing more time than a normal lookup. */
  public abstract void cacheJvmProperties();

  /** The home directory: the parent of the executable's bin directory; null for a bare "java". */
  public File getJavaHome() {
    // "/opt/jdk/bin/java" gives /opt/jdk. A bare "java" or "bin/java" has no grandparent and gives
    // null.
    File exe = new File(pathToJavaExe());
    File bin = exe.getParentFile();
    return bin != null ? bin.getParentFile() : null;
  }

  public static JavaVM getJavaJVM(String javaHome) {
    return getJavaJVM(javaHome, null);
  }

  /** @param javaExe the executable, or null for bin/java in the home */
  public static JavaVM getJavaJVM(String javaHome, String javaExe) {
    return getJavaJVM(javaHome != null ? new File(javaHome) : null, javaExe);
  }

  /** A null home and executable "java" runs the java found on the search path. */
  public static JavaVM getJavaJVM(File javaHome, String javaExe) {
    if (javaExe == null) {
      // A given executable wins and the home is then ignored. On Windows the home's executable is
      // bin/java.exe.
      javaExe = javaHome == null ? "java"
          : new File(new File(javaHome, "bin"), EnvironmentUtil.isWindows() ? "java.exe" : "java").getPath();
    }
    return new JavaExeJVM(javaExe);
  }
}
