/*
 * Stand-in host logic of the class-reloading agent that hosts 019_jackson3 (not in the repository).
 */
package stubs.reloadingagent;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Plugin;

/** What the host does with a plug-in: start it, and run its hooks when classes reload. */
public final class Host {

  private Host() {
  }

  /**
   * Starts the plug-in if its dependencies are found in the application's class loader.
   *
   * @return whether the plug-in was started
   */
  public static boolean loadPlugin(Plugin plugin, ClassLoader appLoader) {
    ClassResourceSource crs = className -> appLoader.getResource(className.replace('.', '/') + ".class");
    if (!plugin.checkDependencies(appLoader, crs)) {
      return false;
    }
    plugin.preinit();
    return true;
  }

  /** Runs the before-reload checks, then the cache cleaners, as the host does before it reloads classes. */
  public static void beforeReload() {
    HostReloader.INSTANCE.runBeforeReloadChecks();
    HostIntegration.INSTANCE.clearCaches();
  }
}
