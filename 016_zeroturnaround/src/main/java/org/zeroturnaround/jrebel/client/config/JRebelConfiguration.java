package org.zeroturnaround.jrebel.client.config;

import java.io.File;

/**
 * Configuration of the IDE client.
 */
public class JRebelConfiguration {

  /** System property that overrides the client's storage directory. */
  public static final String USER_HOME_DIR_PROPERTY = "rebel.user.home.dir";

  /**
   * The client's storage directory: the {@value #USER_HOME_DIR_PROPERTY} system property when set,
   * else ".rebel" under the user's home.
   */
  public static File getUserHomeDir() {
    String dir = System.getProperty(USER_HOME_DIR_PROPERTY);
    if (dir != null && !dir.trim().isEmpty()) {
      return new File(dir.trim());
    }
    return new File(System.getProperty("user.home"), ".rebel");
  }
}
