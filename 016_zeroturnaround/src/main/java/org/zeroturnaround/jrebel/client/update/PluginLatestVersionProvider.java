package org.zeroturnaround.jrebel.client.update;

/**
 * The newest version of the IDE plug-in that the IDE may install, or null when unknown.
 */
public interface PluginLatestVersionProvider {
  /**
   * CommonStartup calls this on the shared scheduler thread, so it may block.
   */
  String getLatestVersion();
}
