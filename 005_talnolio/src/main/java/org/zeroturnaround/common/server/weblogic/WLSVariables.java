package org.zeroturnaround.common.server.weblogic;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.server.ScriptVariables;

/**
 * Variables of a WebLogic domain as its bin/setDomainEnv script sets them.
 */
public class WLSVariables {

  private final Maybe<String> middlewareHome;
  private final File domainHome;
  private final File tempDir;

  /** middlewareHome: MW_HOME for the script when known. */
  public WLSVariables(Maybe<String> middlewareHome, File domainHome, File tempDir) {
    this.middlewareHome = middlewareHome;
    this.domainHome = domainHome;
    this.tempDir = tempDir;
  }

  public Maybe<String> getJavaHome() {
    // A new map on each call, because read adds MW_HOME to the map it is given.
    return read(new HashMap<>());
  }

  /** JAVA_HOME as the script sets it for the given JAVA_VENDOR. */
  public Maybe<String> getJavaHome(String vendor) {
    Map<String, String> env = new HashMap<>();
    env.put("JAVA_VENDOR", vendor);
    return read(env);
  }

  private Maybe<String> read(Map<String, String> env) {
    if (middlewareHome.isDefined()) {
      env.put("MW_HOME", middlewareHome.get());
    }
    File bin = new File(domainHome, "bin");
    // When script files are .bat, the domain script is setDomainEnv.cmd; otherwise it is
    // setDomainEnv.sh.
    String ext = ScriptVariables.scriptExtension().equals(".bat") ? ".cmd" : ".sh";
    // Unlike the other readers, the work directory here is the domain home, not bin.
    return ScriptVariables.read(new File(bin, "setDomainEnv" + ext), domainHome, tempDir, env, "JAVA_HOME");
  }
}
