package com.talnolio.xrebel;

import com.talnolio.xrebel.util.AgentResourceLoader;
import com.talnolio.xrebel.util.ResourceUtils;
import com.talnolio.xrebel.util.SystemClassLoaderAgentResourceLoader;

import java.io.File;
import java.net.URL;

public final class AgentAccess {

  /**
   * Initialization order matters. resourceLoader must be set before agentFile, whose initializer
   * uses it, and agentFile before agentDirectory.
   */
  private static AgentResourceLoader resourceLoader = new SystemClassLoaderAgentResourceLoader();

  private static File agentFile = findAgentFile();
  private static File agentDirectory = agentFile == null ? null : agentFile.getParentFile();

  private AgentAccess() {
  }

  /**
   * Returns the file that corresponds to the agent jar file.
   *
   * If the agent resource is not in JAR file, this method will
   * return {@code null}.
   *
   */
  public static File getAgentFile() {
    return agentFile;
  }

  /**
   * Returns the directory where the agent jar file is located.
   *
   * If the agent resource is not in JAR file, this method will
   * return {@code null}.
   *
   */
  public static File getAgentDirectory() {
    return agentDirectory;
  }

  public static AgentResourceLoader getResourceLoader() {
    return resourceLoader;
  }

  private static File findAgentFile() {
    // This looks up this class's own resource, com/talnolio/xrebel/AgentAccess.class, and
    // maps it to the jar that contains it.
    return fileFromJarUrl(resourceLoader.getAgentResource(AgentAccess.class.getName().replace('.', '/') + ".class"));
  }


  public static File fileFromJarUrl(URL url) {
    // Returns null for a null URL or for any non-jar URL, such as a class loaded from a directory.
    if (url != null && ResourceUtils.isJarURL(url)){
      return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(url));
    } else {
      return null;
    }
  }

  public static long getAgentFileLastModified() {
    return agentFile.lastModified();
  }

}
