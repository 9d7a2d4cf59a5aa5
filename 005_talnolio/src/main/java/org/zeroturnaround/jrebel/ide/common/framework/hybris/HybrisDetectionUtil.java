package org.zeroturnaround.jrebel.ide.common.framework.hybris;

import java.io.IOException;
import java.util.Collection;

import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Finds Hybris extensions whose build leaves rebel.xml out of the built classes. A Hybris
 * extension is a folder with extensioninfo.xml; its build takes the excluded resources from the
 * "build.excludes" settings of its project.properties, and one that names rebel.xml keeps the
 * agent from finding the module's rebel.xml.
 */
public class HybrisDetectionUtil {

  static final String EXTENSION_INFO = "extensioninfo.xml";
  static final String PROJECT_PROPERTIES = "project.properties";

  /** File access of the IDE, so the search walks the IDE's own file system. */
  public interface IoWrapper<T> {

    String fileToString(T file) throws IOException;

    String getName(T file);

    String getAbsolutePath(T file);

    boolean isDirectory(T file);

    boolean isFile(T file);

    T getParent(T file);

    T resolve(T file, String path);

    /** Files under root that fileFilter accepts, descending into the folders that dirFilter accepts. */
    Collection<T> listFiles(T root, FileFilter<T> fileFilter, FileFilter<T> dirFilter);

    interface FileFilter<T> {
      boolean accept(T file);
    }
  }

  /** Whether an extension under root excludes rebel.xml from its build; stops early when cancelled. */
  public static <T> boolean isHybrisModuleWithRebelXmlExcluded(IoWrapper<T> io, T root, ProgressMonitor monitor) {
    monitor.subTask("Scanning " + io.getAbsolutePath(root));
    Collection<T> infos = io.listFiles(root, f -> EXTENSION_INFO.equals(io.getName(f)),
        d -> !monitor.isCancelled() && !io.getName(d).startsWith("."));
    for (T info : infos) {
      if (monitor.isCancelled()) {
        return false;
      }
      // project.properties is looked for beside extensioninfo.xml, in the extension's own folder.
      T properties = io.resolve(io.getParent(info), PROJECT_PROPERTIES);
      if (properties != null && io.isFile(properties) && excludesRebelXml(io, properties)) {
        return true;
      }
    }
    return false;
  }

  private static <T> boolean excludesRebelXml(IoWrapper<T> io, T properties) {
    try {
      // \R splits on any line break, so LF and CRLF files both work.
      for (String line : io.fileToString(properties).split("\\R")) {
        String trimmed = line.trim();
        // Any key starting with build.excludes counts, e.g. build.excludes.custom=rebel.xml. A
        // line commented out with # does not match.
        if (trimmed.startsWith("build.excludes") && trimmed.contains("rebel.xml")) {
          return true;
        }
      }
    }
    catch (IOException e) {
      // An unreadable file counts as not excluding rebel.xml.
      return false;
    }
    return false;
  }
}
