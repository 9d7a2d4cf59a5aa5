/*
 * Start-up checks that print warnings. checkDuplicateAgent uses a static flag to detect a second
 * start of this class. checkOnBootclasspath warns, with a suggested command-line option, when this
 * class was not loaded by the bootstrap loader.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.AgentCore;
import com.talnolio.xrebel.logging.RebelLogger;
import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.io.File;

public class AgentHelper {

  /**
   * Set by the first call. Each copy of this class loaded by a different class loader has its own
   * flag.
   */
  private static boolean started;

  public static boolean checkDuplicateAgent() {
    if (AgentHelper.started) {
      RebelLogger log = RebelLogger.create("Core");
      log.printWarn("");
      log.printWarn("You have multiple '" + AgentCore.locateAgentJar()
          + "'s as -javaagent in your server startup script");
      log.printWarn("");
      return true;
    } else {
      AgentHelper.started = true;
      return false;
    }
  }

  public static void checkOnBootclasspath(XRebelRuntime rt) {
    // Class.class comes from the bootstrap loader, so the condition is true whenever this class
    // came from any other loader.
    if (AgentHelper.class.getClassLoader() != Class.class.getClassLoader()) {
      File jar = AgentCore.locateAgentJar();
      if (jar != null) {
        // When the jar sits in the working directory, the suggested -Xbootclasspath/a value uses
        // only its file name; otherwise it uses the jar's path.
        boolean inCurrentDir =
            jar.getParentFile().equals(new File(System.getProperty("user.dir")));

        RebelLogger log = RebelLogger.create("Core");
        log.printWarn("");
        log.printWarn("");
        log.printWarn("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.printWarn("Please rename '" + jar.getName() + "" + rt.unixname() + ".jar'");
        log.printWarn("or add '-Xbootclasspath/a:" + (inCurrentDir ? jar.getName() : jar.getPath())
            + "' to the command line!");
        log.printWarn("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.printWarn("");
        log.printWarn("");
      }
    }
  }

}
