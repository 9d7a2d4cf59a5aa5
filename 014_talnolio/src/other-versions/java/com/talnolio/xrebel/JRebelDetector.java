/*
 * Detects whether a JRebel agent is loaded by looking up two known installer classes, and caches
 * the result. isPresent caches the boolean and getInfo caches the details map; both are
 * synchronized, so detection never runs concurrently. Each detect call builds a fresh info map
 * holding the core kind, the version and build from the class's package, and a present flag.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public final class JRebelDetector {

  private static final Logger logger = LoggerFactory.getLogger("JRebel");
  public static final JRebelDetector instance = new JRebelDetector();

  private Boolean present;
  private Map<String, String> info;

  private JRebelDetector() {
  }

  public synchronized boolean isPresent() {
    if (present == null) present = detect();
    return present;
  }

  public synchronized Map<String, String> getInfo() {
    if (info == null) detect();
    return info;
  }

  private boolean detect() {
    info = new HashMap<String, String>();
    Class<?> agentInstall = null;
    boolean legacyCore = true;
    // The legacy class is tried first; legacyCore flips to false only when the second class is the
    // one found.
    try {
      agentInstall = Class.forName("com.talnolio.javarebel.java5.AgentInstall");
    } catch (ClassNotFoundException ex) {
      try {
        agentInstall = Class.forName("com.talnolio.javarebel.Install");
        legacyCore = false;
      } catch (ClassNotFoundException ex2) {
        // not present
      }
    }

    if (agentInstall != null) {
      StringBuilder sb = new StringBuilder();
      sb.append(legacyCore ? "legacy core, version " : "new core, version ");
      info.put("jrebelCore", legacyCore ? "legacy" : "griffin");

      Package pkg = agentInstall.getPackage();
      // Without package metadata, the version and build keys are left out of info.
      if (pkg != null) {
        String specificationVersion = pkg.getSpecificationVersion();
        String implementationVersion = pkg.getImplementationVersion();
        sb.append(specificationVersion);
        sb.append(" (").append(implementationVersion).append(")");
        info.put("jrebelVersion", specificationVersion);
        info.put("jrebelBuild", implementationVersion);
      }

      info.put("jrebelPresent", "true");
      logger.info("JRebel is present, " + sb.toString());
      return true;
    } else {
      info.put("jrebelPresent", "false");
      logger.info("JRebel not present.");
      return false;
    }
  }
}
