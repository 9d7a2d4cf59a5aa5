/*
 * Detects whether JRebel install classes can be loaded and records details about them in a string
 * map. The single instance caches the answer in present and the details in jrebelInfo. Both public
 * getters are synchronized and run detection lazily.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public final class JRebelDetector {

  private static final Logger log = LoggerFactory.getLogger("JRebel");

  public static final JRebelDetector instance = new JRebelDetector();

  private Boolean present;
  private Map<String,String> jrebelInfo;

  private JRebelDetector() {
  }

  public synchronized boolean isPresent() {
    if (present == null) {
      present = detect();
    }
    return present.booleanValue();
  }

  /**
   * The first call runs detect without storing its result in present, so a later isPresent runs
   * detection again and replaces the map.
   */
  public synchronized Map<String, String> getInfo() {
    if (jrebelInfo == null) {
      detect();
    }
    return jrebelInfo;
  }

  /**
   * Tries the legacy agent class first, then the newer install class. legacy stays true only when
   * the first lookup succeeds, so finding only the newer class gives jrebelCore "griffin" and "new
   * core, version ...".
   */
  private boolean detect() {
    jrebelInfo = new HashMap<String, String>();
    Class<?> installClass = null;
    boolean legacy = true;
    try {
      installClass = Class.forName("com.talnolio.javarebel.java5.AgentInstall");
    } catch (ClassNotFoundException e) {
      legacy = false;
      try {
        installClass = Class.forName("com.talnolio.javarebel.Install");
      } catch (ClassNotFoundException e2) {}
    }
    if (installClass != null) {
      StringBuilder builder = new StringBuilder();
      builder.append(legacy ? "legacy core, version " : "new core, version ");
      jrebelInfo.put("jrebelCore", legacy ? "legacy" : "griffin");
      Package p = installClass.getPackage();
      // Version entries are added only when the class has a Package, and the version strings
      // themselves may be null.
      if (p != null) {
        String specVersion = p.getSpecificationVersion();
        String implVersion = p.getImplementationVersion();
        builder.append(specVersion).append(" (").append(implVersion).append(")");
        jrebelInfo.put("jrebelVersion", specVersion);
        jrebelInfo.put("jrebelBuild", implVersion);
      }
      jrebelInfo.put("jrebelPresent", "true");
      log.info("JRebel is present, " + builder.toString());
      return true;
    }
    // jrebelPresent is set on both paths, so the map is never empty after detection.
    jrebelInfo.put("jrebelPresent", "false");
    log.info("JRebel not present.");
    return false;
  }

}
