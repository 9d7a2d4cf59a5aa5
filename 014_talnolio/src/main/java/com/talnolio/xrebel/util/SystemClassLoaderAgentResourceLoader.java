package com.talnolio.xrebel.util;

import java.io.InputStream;
import java.net.URL;

/**
 * Finds the agent's resources through the class loader that loaded the agent, falling back to the
 * system class loader when the agent sits on the boot class path.
 */
public class SystemClassLoaderAgentResourceLoader implements AgentResourceLoader {

  /**
   * getClassLoader returns null for a class on the boot class path, and that null cannot be asked
   * for resources, so the system loader is used instead.
   */
  private static ClassLoader loader() {
    ClassLoader loader = SystemClassLoaderAgentResourceLoader.class.getClassLoader();
    return loader != null ? loader : ClassLoader.getSystemClassLoader();
  }

  @Override
  public URL getAgentResource(String path) {
    return loader().getResource(path);
  }

  @Override
  public InputStream getAgentResourceAsStream(String path) {
    return loader().getResourceAsStream(path);
  }
}
