/*
 * Works out which application server the JVM runs in and its version, and reports them through
 * ServerInfo2. detectType probes the system class loader for known server startup classes and
 * takes the first match. identify then tries the rule set in parent directories of the matched
 * jar, falls back to standalone rules on the jar itself, and finally to an UNKNOWN result with an
 * empty version. Every attempt goes through solve, which runs a ContainerDetector and keeps the
 * first deduplicated result. The result is computed once and cached behind a synchronized
 * accessor.
 */
package com.talnolio.xrebel.container;

import com.talnolio.xrebel.ContainerDetector;
import com.talnolio.xrebel.ServerInfo2;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesGlassfishVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesJBossVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesTomeeVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesWeblogicVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesWebsphereVersion;
import com.talnolio.xrebel.container.serverrules.EmbeddedJettyVersionRules;
import com.talnolio.xrebel.container.serverrules.FallbackRules;
import com.talnolio.xrebel.container.serverrules.JettyIdentifier;
import com.talnolio.xrebel.container.serverrules.ResinIdentifier;
import com.talnolio.xrebel.container.serverrules.TomcatIdentifier;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@Singleton
public final class ContainerIdentifier implements ServerInfo2 {
  private static final Logger log = LoggerFactory.getLogger("ContainerIdentifier");
  /**
   * Rule set used by every directory probe in identifyNormal; each probe builds a fresh
   * ContainerDetector over this same array.
   */
  private static final ContainerRule[] identifiers = new ContainerRule[] {new RulesGlassfishVersion(), new RulesJBossVersion(), new JettyIdentifier(), new TomcatIdentifier(), new RulesTomeeVersion(), new RulesWeblogicVersion(), new ResinIdentifier(), new RulesWebsphereVersion()};
  
  private ContainerInfo cachedInfo;
  
  /**
   * Synchronized so concurrent first calls run identify only once; identify never returns null, so
   * the cache is filled after the first call.
   */
  private synchronized ContainerInfo containerInfo() {
    if (this.cachedInfo == null) {
      this.cachedInfo = identify();
    }
    return this.cachedInfo;
  }
  
  @Override
  public String getServerName() {
    return containerInfo().getType().name();
  }

  @Override
  public String getServerVersion() {
    return containerInfo().getVersion().toString();
  }
  
  /**
   * The standalone rules are tried only when the directory-based rules give null; an exception
   * from either ends the attempt, and the UNKNOWN result is returned instead.
   */
  private ContainerInfo identify() {
    log.debug("Identifying container");
    ContainerType type = detectType();
    log.debug("ContainerType: " + type);
    ContainerInfo info = null;
    
    try {
      if (type != null) {
        info = identifyNormal(type.jarFile);
      }
      if (info == null) {
        // Also reached when type is null, in which case identifyStandalone returns null at once.
        info = identifyStandalone(type);
      }
    } catch (Exception e) {
      log.error("Failed to identify container", e);
    }

    if (info != null) {
      return info;
    }
    // This placeholder means containerInfo never hands getServerName or getServerVersion a null
    // info.
    return new ContainerInfo(new File(""), ServerType.UNKNOWN, new ServerVersion(""), null);
  }
  
  private ContainerInfo identifyNormal(File f) {
    log.debug("Identifying normal container at " + f);

    if (!f.exists()) {
      return null;
    }

    // look up to five parent directories of the jar for a known container layout
    File file = f;
    // Checks at most five ancestors: for /a/b/c/lib/x.jar the candidates are /a/b/c/lib, /a/b/c,
    // /a/b, /a and /, stopping at the first directory where solve finds something or when no
    // parent is left.
    for (int i = 0; i < 5; i++) {
      if (file == null) {
        break;
      }
      file = file.getParentFile();
      if (file != null) {
        ContainerInfo info = null;
        ContainerDetector detector = new ContainerDetector(file, identifiers);
        try {
          log.debug("Solving for dir " + file);
          info = solve(detector);
          if (info != null) {
            log.debug("Success");
            return info;
          }
        } catch (Exception e) {
          log.error("Error solving or retreiving normal container info", e);
        }
      }
    }

    return null;
  }
  
  /**
   * Any Throwable from detection, errors included, is logged as a warning and turned into null, so
   * a failing rule set looks the same as no match.
   */
  private ContainerInfo solve(ContainerDetector detector) {
    try {
      List<ContainerInfo> infos = detector.detectContainers();
      List<ContainerInfo> deduped = dedupeByVersion(infos);
      // The first entry wins, following the detector's list order after merging.
      return deduped.isEmpty() ? null : deduped.get(0);
    } catch (Throwable e) {
      log.warn("Unable to retrieve container info ", e);
    }
    return null;
  }
  
  /**
   * Merges infos of the same server type whose version numbers agree on their common prefix.
   */
  private static List<ContainerInfo> dedupeByVersion(List<ContainerInfo> allInfos) {
    // Example with one server type: versions 7.0, 7.0.2 and 8 arrive in that order. 7.0 is added;
    // 7.0.2 agrees with it on 7,0 and has more parts, so it replaces it in place; 8 differs at the
    // first number and is added, giving [7.0.2, 8]. Infos of different types are never merged.
    List<ContainerInfo> result = new ArrayList<ContainerInfo>();
    for (ContainerInfo info : allInfos) {
      boolean add = true;
      // resultSize is fixed before the scan; a replacement removes and re-adds at the same index,
      // so size and positions stay valid for the rest of the loop.
      for (int i = 0, resultSize = result.size(); i < resultSize; i++) {
        ContainerInfo resultInfo = result.get(i);
        if (resultInfo.getType() == info.getType()) {
          ServerVersion v1 = resultInfo.getVersion();
          ServerVersion v2 = info.getVersion();
          if (sameVersionPrefix(v1, v2)) {
            add = false;
            // keep the one with more version parts
            if (v1.getNumbers().length < v2.getNumbers().length) {
              result.remove(i);
              result.add(i, info);
            }
          }
        }
      }
      if (add) {
        result.add(info);
      }
    }
    return result;
  }

  /**
   * Compares only up to the shorter length, so 7 matches 7.1.3 and a version with no numbers
   * matches any other.
   */
  private static boolean sameVersionPrefix(ServerVersion v1, ServerVersion v2) {
    int[] xs = v1.getNumbers();
    int[] ys = v2.getNumbers();
    int len = Math.min(xs.length, ys.length);
    for (int i = 0; i < len; i++) {
      if (xs[i] != ys[i]) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Runs the embedded-server and fallback rules against the detected jar itself, not its parent
   * directories.
   */
  private ContainerInfo identifyStandalone(ContainerType type) {
    log.debug("Identifying standalone container");
    if (type != null) {
      ContainerInfo info = null;
      ContainerDetector detector = new ContainerDetector(type.jarFile, 
          new EmbeddedJettyVersionRules(), 
          new FallbackRules(type));
      try {
        info = solve(detector);
      } catch (Exception e) {
        log.error("Failed to detect standalone container", e);
      }
      return info;
    }
    return null;
  }
  
  /**
   * Order decides the result: the first non-null probe wins, so a classpath carrying startup
   * classes of two servers is reported as the one listed earlier. All probes are varargs arguments
   * and are evaluated before firstNonNull runs, so every resource lookup happens on each call.
   */
  private ContainerType detectType() {
    log.debug("Detecting container type");
    return firstNonNull(
        checkResource("org/eclipse/virgo/osgi/launcher/Launcher.class", ServerType.VIRGO, null),
        checkResource("org/jboss/Main.class", ServerType.JBOSS, null),
        checkResource("org/jboss/modules/Main.class", ServerType.JBOSS, "7"),
        checkResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class", ServerType.GLASSFISH, null),
        checkResource("org/glassfish/embeddable/GlassFishRuntime.class", ServerType.GLASSFISH, null),
        checkAllResources(new String[] { "org/apache/openejb/javaagent/Agent.class",
            "org/apache/catalina/startup/Bootstrap.class" }, ServerType.TOMCAT, null),
        checkResource("org/apache/catalina/startup/Bootstrap.class", ServerType.TOMCAT, null),
        checkResource("org/apache/catalina/startup/Tomcat.class", ServerType.TOMCAT, null),
        checkResource("org/eclipse/jetty/server/Server.class", ServerType.JETTY, null),
        checkResource("org/eclipse/jetty/start/Main.class", ServerType.JETTY, null),
        checkResource("org/mortbay/start/Main.class", ServerType.JETTY, null),
        checkResource("com/evermind/server/OC4JServer", ServerType.OC4J, "9"),
        checkResource("oracle/oc4j/loader/boot/BootStrap", ServerType.OC4J, "10"),
        checkResource("com/ibm/wsspi/bootstrap/WSPreLauncher.class", ServerType.WAS, null),
        checkResource("com/ibm/ws/kernel/boot/cmdline/EnvCheck.class", ServerType.WAS, "LIBERTY"),
        checkResource("weblogic/Server.class", ServerType.WEBLOGIC, null),
        checkResource("com/caucho/boot/ResinBoot.class", ServerType.RESIN, null),
        checkResource("com/caucho/loader/SystemClassLoader.class", ServerType.RESIN, null));
  }
  /**
   * Matches only when every resource is present. The returned type uses the last resource's URL,
   * so with the pair listed in detectType it resolves to the jar holding the Bootstrap class.
   */
  private ContainerType checkAllResources(String[] resources, ServerType type, String version) {
    boolean success = true;
    for (String res : resources) {
      success &= ClassLoader.getSystemResource(res) != null;
    }
    if (success) {
      URL url = ClassLoader.getSystemResource(resources[resources.length - 1]);
      log.debug("Successful check - " + url);
      return new ContainerType(url, type, version);
    }
    return null;
  }
  
  /**
   * Looks the path up as given on the system class loader only; a path without a .class suffix
   * must match a resource of exactly that name.
   */
  private ContainerType checkResource(String path, ServerType type, String version) {
    URL url = ClassLoader.getSystemResource(path);
    if (url != null) {
      log.debug("Successful check - " + url);
      return new ContainerType(url, type, version);
    }
    return null;
  }
  
  private <T> T firstNonNull(T... objects) {
    for (T object : objects) {
      if (object != null) {
        return object;
      }
    }
    return null;
  }
}
