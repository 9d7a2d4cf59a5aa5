/*
 * Detects whether a JRebel agent class can be loaded, and records the core type, version and build
 * in an info map. Both public accessors are synchronized on the single instance and run detect()
 * on first use. isPresent caches the boolean it returns, while getInfo relies only on the map that
 * detect fills.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public final class JRebelDetector {
  private static final Logger LOG = LoggerFactory.getLogger("JRebel");

  public static final JRebelDetector INSTANCE = new JRebelDetector();

  private Boolean present;
  private Map<String, String> info;

  private JRebelDetector() {}

  public synchronized boolean isPresent() {
    if (present == null) {
      present = detect();
    }
    return present;
  }

  public synchronized Map<String, String> getInfo() {
    if (info == null) {
      detect();
    }
    return info;
  }

  private boolean detect() {
    // The map is replaced on every run, so an isPresent call that follows getInfo builds it again.
    info = new HashMap<String, String>();

    Class<?> jrebelAgentClass = null;
    boolean legacy = true;

    // The java5 AgentInstall class is tried first and marks the legacy core. Install is the
    // fallback and marks the new core, which is reported as griffin.
    try {
      jrebelAgentClass = Class.forName("com.talnolio.javarebel.java5.AgentInstall");
      legacy = true;
    } catch (ClassNotFoundException e) {
      try {
        jrebelAgentClass = Class.forName("com.talnolio.javarebel.Install");
        legacy = false;
      } catch (ClassNotFoundException ignore) {}
    }

    if (jrebelAgentClass != null) {
      StringBuilder infoStr = new StringBuilder();
      infoStr.append(legacy ? "legacy core, version " : "new core, version ");
      info.put("jrebelCore", legacy ? "legacy" : "griffin");

      Package p = jrebelAgentClass.getPackage();

      // If getPackage returns null, the version and build keys are absent and the logged text ends
      // after "version ".
      if (p != null) {
        String version = p.getSpecificationVersion();
        String build = p.getImplementationVersion();
        // A null spec version or build is appended as the text null and stored in the HashMap as a
        // null value.
        infoStr.append(version);
        infoStr.append(" (").append(build).append(")");
        info.put("jrebelVersion", version);
        info.put("jrebelBuild", build);
      }

      info.put("jrebelPresent", "true");
      LOG.info("JRebel is present, " + infoStr.toString());
      return true;
    }

    info.put("jrebelPresent", "false");
    LOG.info("JRebel not present.");
    return false;
  }
}
