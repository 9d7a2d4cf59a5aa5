package com.talnolio.javarebel.idea.plugin;

import java.io.File;
import java.net.URISyntaxException;

/**
 * The agents shipped inside the plug-in's folder: &lt;plug-in&gt;/jrebel/jrebel.jar and
 * &lt;plug-in&gt;/xrebel/xrebel.jar, where &lt;plug-in&gt; is the folder above the lib folder that holds
 * the plug-in's jar.
 */
public class EmbeddedAgents {

  public static String getGriffinAgentPath() {
    return new File(getPluginHome(), "jrebel" + File.separator + "jrebel.jar").getAbsolutePath();
  }

  public static String getXRebelAgentPath() {
    return new File(getPluginHome(), "xrebel" + File.separator + "xrebel.jar").getAbsolutePath();
  }

  /**
   * The plug-in folder is the grandparent of the jar holding this class, so <plug-in>/lib/x.jar
   * gives <plug-in>. If there is no grandparent, the jar's own path is returned.
   */
  static File getPluginHome() {
    try {
      File codeSource = new File(EmbeddedAgents.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      File lib = codeSource.getParentFile();
      return lib != null && lib.getParentFile() != null ? lib.getParentFile() : codeSource;
    } catch (URISyntaxException | RuntimeException e) {
      // A null code source or a non-file location ends up here. The agent paths then resolve
      // against the working directory.
      return new File(".");
    }
  }
}
