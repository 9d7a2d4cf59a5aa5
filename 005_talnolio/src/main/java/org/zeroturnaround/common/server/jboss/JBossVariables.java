package org.zeroturnaround.common.server.jboss;

import java.io.File;
import java.util.Map;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.server.ScriptVariables;
import org.zeroturnaround.common.util.EnvironmentUtil;

/**
 * Variables of a JBoss / WildFly server as its start configuration (bin/&lt;script&gt;.conf) sets them.
 */
public class JBossVariables {

  private final File serverHome;
  private final String scriptName;
  private final File tempDir;
  private final Map<String, String> env;

  public JBossVariables(File serverHome, String scriptName, File tempDir, Map<String, String> env) {
    this.serverHome = serverHome;
    this.scriptName = scriptName;
    this.tempDir = tempDir;
    this.env = env;
  }

  /** JAVA_HOME after bin/&lt;script&gt;.conf ran with the launch's environment. */
  public Maybe<String> getJavaHome() {
    File bin = new File(serverHome, "bin");
    // On Windows the file is bin/<scriptName>.conf.bat, elsewhere bin/<scriptName>.conf. For
    // example, "standalone" gives standalone.conf.
    File conf = new File(bin, scriptName + (EnvironmentUtil.isWindows() ? ".conf.bat" : ".conf"));
    // The script runs from bin, so relative paths in it resolve against that directory.
    return ScriptVariables.read(conf, bin, tempDir, env, "JAVA_HOME");
  }
}
