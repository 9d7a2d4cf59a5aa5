/*
 * Sorts IntelliJ modules into JVM, non-JVM or other by their module type id, and turns module
 * content roots into file system paths. Type ids are matched against four fixed strings. Any other
 * id maps to OTHER, which counts as neither JVM nor non-JVM, so both predicates return false for
 * it. It also derives a short hex tag from a module's name.
 */
package com.talnolio.javarebel.idea.plugin.module;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import java.nio.file.Path;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ModuleUtil {

  private static final Log log = Log.getInstance(RebelXmlUtils.class);

  private static ListedModuleType getListedModuleType(Module module) {
    // The id from ModuleType is compared as an exact string, so a type whose id matches none of
    // the four constants falls through to OTHER.
    String listedModuleTypeString = ModuleType.get(module).getId();
    if (ListedModuleTypeString.JAVA_MODULE.equals(listedModuleTypeString))
      return ListedModuleType.JAVA_MODULE;
    if (ListedModuleTypeString.PLUGIN_MODULE.equals(listedModuleTypeString))
      return ListedModuleType.PLUGIN_MODULE;
    if (ListedModuleTypeString.WEB_MODULE.equals(listedModuleTypeString))
      return ListedModuleType.WEB_MODULE;
    if (ListedModuleTypeString.PYTHON_MODULE.equals(listedModuleTypeString))
      return ListedModuleType.PYTHON_MODULE;
    log.debug("Found other module: {}", listedModuleTypeString);
    return ListedModuleType.OTHER;
  }

  public static boolean isAKnownJvmModule(Module module) {
    ListedModuleType listedModuleType = getListedModuleType(module);
    // Only Java and plugin modules count here; web and Python modules are the non-JVM set checked
    // below.
    return listedModuleType == ListedModuleType.JAVA_MODULE || listedModuleType == ListedModuleType.PLUGIN_MODULE;
  }

  public static boolean isAKnownNonJvmModule(Module module) {
    ListedModuleType listedModuleType = getListedModuleType(module);
    return listedModuleType == ListedModuleType.PYTHON_MODULE || listedModuleType == ListedModuleType.WEB_MODULE;
  }

  public static boolean containOnlyKnownNonJvmModules(Project project) {
    // A project with no modules returns true because the loop never runs; a single JVM or OTHER
    // module makes it false.
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      if (!isAKnownNonJvmModule(module))
        return false;
    }
    return true;
  }

  @NotNull
  public static String getModuleNameHash(@NotNull final Module module) {
    // hashCode can be negative, and toHexString then gives the two's complement form, which has 8
    // digits.
    String moduleNameHashCode = Integer.toHexString(module.getName().hashCode());
    // Keeps at most the last 6 hex digits. Example: a hash of 0x1a2b3c4d gives "1a2b3c4d", then
    // "2b3c4d"; a hash of 0xff stays "ff".
    return moduleNameHashCode.substring(Math.max(0, moduleNameHashCode.length() - 6), moduleNameHashCode.length());
  }

  @Nullable
  public static Path getSingleModuleRoot(@NotNull final Module module) {
    final VirtualFile[] contentRoots = ModuleRootManager.getInstance(module).getContentRoots();
    // Only exactly one content root yields a path. Zero roots returns null without logging, and
    // several roots log at info level and also return null.
    if (contentRoots.length == 1) {
      final VirtualFile rootFile = contentRoots[0];
      if (rootFile != null) {
        log.trace("Found module root by checking module content roots");
        return VfsUtil.virtualToIoFile(rootFile).toPath();
      }
    } else if (contentRoots.length != 0) {
      log.info("Not using multiple module roots as single. Module: '{}', roots: '{}'", module, Arrays.toString(contentRoots));
    }
    return null;
  }

  @Nullable
  public static Path getFirstModuleRoot(@NotNull final Module module) {
    final VirtualFile[] contentRoots = ModuleRootManager.getInstance(module).getContentRoots();
    // Unlike getSingleModuleRoot, this takes the first of several roots without any log.
    if (contentRoots.length > 0) {
      return VfsUtil.virtualToIoFile(contentRoots[0]).toPath();
    }
    return null;
  }

  /**
   * Type ids matched against ModuleType.getId() in getListedModuleType.
   */
  private static class ListedModuleTypeString {
    public static final String JAVA_MODULE = "JAVA_MODULE";
    public static final String PLUGIN_MODULE = "PLUGIN_MODULE";
    public static final String WEB_MODULE = "WEB_MODULE";
    public static final String PYTHON_MODULE = "PYTHON_MODULE";
  }

  private enum ListedModuleType {
    JAVA_MODULE,
    PLUGIN_MODULE,
    WEB_MODULE,
    PYTHON_MODULE,
    OTHER
  }

}
