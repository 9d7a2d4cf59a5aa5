/*
 * Works out which server or container the program runs in and reports its type name and version
 * through ServerInfo. The first query runs the whole lookup once and caches the result.
 * detectContainerType probes the system class loader for marker classes and picks the first hit.
 * identifyNormalContainer then applies serverRules to the directories above that hit. If that
 * finds nothing, identifyStandaloneContainer tries Spring Boot and fallback rules on the jar and
 * its folder. Answers from several rules are merged by deduplicateContainers, and any failure ends
 * in an UNKNOWN result rather than an exception.
 */
package com.talnolio.xrebel.container;

import com.talnolio.xrebel.ServerInfo;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesGlassfishVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesJBossVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesSpringBootVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesTomeeVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesWeblogicVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesWebsphereVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesWlpVersion;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.container.serverrules.EmbeddedJettyVersionRules;
import com.talnolio.xrebel.container.serverrules.FallbackRules;
import com.talnolio.xrebel.container.serverrules.JettyIdentifier;
import com.talnolio.xrebel.container.serverrules.ResinIdentifier;
import com.talnolio.xrebel.container.serverrules.TomcatIdentifier;
import com.talnolio.xrebel.util.ResourceUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@Singleton
public final class ContainerIdentifier implements ServerInfo {
  
  private static final Logger log = LoggerFactory.getLogger("ContainerIdentifier");

  /**
   * Handed to ContainerSearch for every ancestor directory walked by identifyNormalContainer.
   */
  private static final com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier[] serverRules = {
    new RulesGlassfishVersion(),
    new RulesJBossVersion(),
    new JettyIdentifier(),
    new TomcatIdentifier(),
    new RulesTomeeVersion(),
    new RulesWeblogicVersion(),
    new ResinIdentifier(),
    new RulesWebsphereVersion(),
    new RulesWlpVersion()
  };

  /**
   * Applied to the detected jar file itself, before the wider fallback set is tried on its folder.
   */
  private static final com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier[] springBootRules = {
    new RulesSpringBootVersion()
  };

  /**
   * Cached result; it is null only until the first getContainerInfo call, which never stores null
   * because identifyContainer falls back to UNKNOWN.
   */
  private ContainerInfo containerInfo;
  /**
   * URL of the first marker class that detectContainerType finds; it is written only while still
   * null and is read by identifyStandaloneContainer to locate the jar.
   */
  private URL containerUrl;

  /**
   * Synchronized so that concurrent first callers wait for one identification instead of each
   * running the search. Later calls return the cached object, including an UNKNOWN one, so a
   * failed lookup is never retried.
   */
  private synchronized ContainerInfo getContainerInfo() {
    if (this.containerInfo == null) {
      this.containerInfo = this.identifyContainer();
    }

    return this.containerInfo;
  }

  @Override
  public String getServerName() {
    return this.getContainerInfo().getServerType().name();
  }

  @Override
  public String getServerVersion() {
    return this.getContainerInfo().getVersion().toString();
  }

  private ContainerInfo identifyContainer() {
    log.debug("Identifying container");
    ContainerType locator = this.detectContainerType();
    log.debug("ContainerType: " + locator);

    ContainerInfo containerInfo = null;
    // identifyStandaloneContainer does not catch its own exceptions, so any thrown there land here
    // and also end in UNKNOWN.
    try {
      // A null locator means no marker class was found; the directory walk is skipped, and
      // identifyStandaloneContainer(null) returns null, giving UNKNOWN.
      if (locator != null) {
        containerInfo = this.identifyNormalContainer(locator.jarFile);
      }

      if (containerInfo == null)
        containerInfo = this.identifyStandaloneContainer(locator);
    } catch (Exception e) {
      log.error("Failed to identify container", e);
    }

    if (containerInfo != null) {
      return containerInfo;
    } else {
      return new ContainerInfo(ServerType.UNKNOWN);
    }
  }

  private ContainerInfo identifyNormalContainer(File dir) {
    log.debug("Identifying normal container at " + dir);

    File currentDirFile = dir;
    ContainerInfo containerInfo = null;

    if (dir != null && dir.exists()) {
      // The parent is taken before each search, so dir itself is never searched. For
      // /opt/srv/lib/boot/x.jar the five tries are /opt/srv/lib/boot, /opt/srv/lib, /opt/srv, /opt
      // and /. The walk stops early once getParentFile returns null.
      for (int i = 0; i < 5; ++i) {
        if (currentDirFile == null) {
          break;
        }
        currentDirFile = currentDirFile.getParentFile();
        if (currentDirFile == null) {
          break;
        }
        ContainerSearch probe = new ContainerSearch(currentDirFile, ContainerIdentifier.serverRules);
        try {
          log.debug("Solving for dir " + currentDirFile);
          containerInfo = solveContainerInfo(probe);
          if (containerInfo != null) {
            log.debug("Success");
            return containerInfo;
          }
        } catch (Exception ex) {
          log.error("Error solving or retreiving normal container info", ex);
        }
      }
    }

    return containerInfo;
  }

  private ContainerInfo solveContainerInfo(ContainerSearch probe) {
    List<ContainerInfo> infos;
    try {
      // Throwable is caught rather than just Exception, so Errors from searchContainers also give
      // null for this directory, and the walk moves on.
      infos = deduplicateContainers(probe.searchContainers());
    } catch (Throwable e) {
      log.warn("Unable to retrieve container info ", e);
      return null;
    }
    if (infos.isEmpty()) return null;
    // The first merged entry wins, so the order that searchContainers returns sets priority.
    return infos.get(0);
  }

  /**
   * Tries the Spring Boot rules on the jar that held the detected class first, then the fallback
   * rules on the directory containing that jar. containerUrl comes from the first successful
   * resource check, so when the resource was not inside a jar, jarFile is null.
   */
  private ContainerInfo identifyStandaloneContainer(ContainerType type) {
    final File jarFile = getFileFromJarUrl(containerUrl);
    log.debug("Identifying standalone container");
    if (type != null) {
      ContainerInfo containerInfo = jarFile != null ? this.identifyContainerWithRules(jarFile, ContainerIdentifier.springBootRules) : null;
      if (containerInfo == null) {
        // Order matters: identifyContainerWithRules returns the first merged result, so an
        // embedded Jetty or Spring Boot match takes precedence over the preset type from
        // FallbackRules.
        final com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier[] fallbackRules = new com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier[] {
          new EmbeddedJettyVersionRules(),
          new RulesSpringBootVersion(),
          new FallbackRules(type)
        };
        // Without a jar there is no folder to inspect, so only the preset type is reported.
        containerInfo = jarFile != null ? this.identifyContainerWithRules(jarFile.getParentFile(), fallbackRules) : new FallbackRules(type).identifyContainer(null);
      }
      return containerInfo;
    }

    return null;
  }

  private File getFileFromJarUrl(URL url) {
    // Null and non-jar URLs give null, which the caller reads as having no jar to inspect.
    if (url == null || !ResourceUtils.isJarURL(url)) return null;

    return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(url));
  }

  /**
   * Every rule runs on the same folder and the non-null answers are merged, so the array order
   * sets priority; null comes back when no rule matched.
   */
  private ContainerInfo identifyContainerWithRules(File folder, com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier[] rules) {
    List<ContainerInfo> infos = new ArrayList<>();

    for (com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier rule : rules) {
      ContainerInfo info = rule.identifyContainer(folder);
      if (info != null) infos.add(info);
    }

    if (!infos.isEmpty()) {
      List<ContainerInfo> deduplicated = deduplicateContainers(infos);

      // More than one entry left after merging means the rules disagreed; the first is still used.
      if (deduplicated.size() > 1) logAmbiguousContainers(deduplicated);

      return deduplicated.get(0);
    }

    return null;
  }

  private static List<ContainerInfo> deduplicateContainers(List<ContainerInfo> containerInfo) {
    // Entries of the same server type whose versions agree are merged, keeping the one
    // with the more precise version.

    List<ContainerInfo> result = new ArrayList<>();

    // Example: [TOMCAT 8, TOMCAT 8.5.3, JETTY 9] gives [TOMCAT 8.5.3, JETTY 9]. Here 8.5.3 agrees
    // with 8 on the shared number and has more numbers, so it replaces 8 in place, while JETTY has
    // no same-type entry and is appended.
    for (ContainerInfo el : containerInfo) {

      boolean addToResult = true;

      // The size is read once; the remove-then-add at j keeps it constant, so the bound stays
      // correct.
      for (int j = 0, resultSize = result.size(); j < resultSize; j++) {
        ContainerInfo res = result.get(j);

        if (res.getServerType() == el.getServerType()) {
          ServerVersion version1 = res.getVersion();
          ServerVersion version2 = el.getVersion();


          if (versionsCompatible(version1, version2)) {
            addToResult = false;

            if (version1.getNumbers().length < version2.getNumbers().length) {
              result.remove(j);
              result.add(j, el);
            }
          }
        }
      }

      if (addToResult) result.add(el);
    }

    return result;
  }

  /**
   * Checks whether the two versions agree on every number that both of them have.
   */
  private static boolean versionsCompatible(ServerVersion version1, ServerVersion version2) {
    int[] numbers1 = version1.getNumbers();
    int[] numbers2 = version2.getNumbers();

    // Only the shared prefix is compared, so 8.5 and 8.5.3 agree, 8.5 and 8.0 do not, and an empty
    // number array agrees with every version.
    final int minLen = Math.min(numbers1.length, numbers2.length);

    for (int j = 0; j < minLen; j++) {
      if (numbers1[j] != numbers2[j]) return false;
    }

    return true;
  }

  private void logAmbiguousContainers(List<ContainerInfo> containers) {
    StringBuilder message = new StringBuilder("The container was identified ambiguously as: ");

    for (ContainerInfo container : containers) {
      message.append("\n\n").append(container.toString());
    }

    log.warn(message.toString());
  }

  /**
   * Order sets priority: Spring Boot markers come first, and the TomEE pair is checked before the
   * lone Bootstrap class, though both report TOMCAT. The third argument is a preset version, such
   * as 7 for the JBoss Modules marker. Because the checks run in the same order that firstNonNull
   * scans, on the first run containerUrl matches the URL of the returned ContainerType.
   */
  private ContainerType detectContainerType() {
    log.debug("Detecting container type");
    // All arguments are evaluated before firstNonNull runs, so every check happens; only the
    // first match in the list sets containerUrl.
    return firstNonNull(
        this.checkResourceExists("org/springframework/boot/Banner.class", ServerType.SPRINGBOOT, null), // assume Spring Boot
        this.checkResourceExists("org/springframework/boot/loader/JarLauncher.class", ServerType.SPRINGBOOT, null), // assume Spring Boot
        this.checkResourceExists("org/eclipse/virgo/osgi/launcher/Launcher.class", ServerType.VIRGO, null),
        this.checkResourceExists("org/jboss/Main.class", ServerType.JBOSS, null), // JBoss
        this.checkResourceExists("org/jboss/modules/Main.class", ServerType.JBOSS, "7"), // JBoss
        this.checkResourceExists("com/sun/enterprise/glassfish/bootstrap/ASMain.class", ServerType.GLASSFISH, null), // Glassfish
        this.checkResourceExists("org/glassfish/embeddable/GlassFishRuntime.class", ServerType.GLASSFISH, null), // Glassfish (?)
        this.checkResourcesExist(new String[] {"org/apache/openejb/javaagent/Agent.class", "org/apache/catalina/startup/Bootstrap.class"} , ServerType.TOMCAT, null), // TomEE
        this.checkResourceExists("org/apache/catalina/startup/Bootstrap.class", ServerType.TOMCAT, null), // TomCat
        this.checkResourceExists("org/apache/catalina/startup/Tomcat.class", ServerType.TOMCAT, null), // TomCat (?)
        this.checkResourceExists("org/eclipse/jetty/server/Server.class", ServerType.JETTY, null), //Jetty
        this.checkResourceExists("org/eclipse/jetty/start/Main.class", ServerType.JETTY, null), // Jetty
        this.checkResourceExists("org/mortbay/start/Main.class", ServerType.JETTY, null), // Jetty
        this.checkResourceExists("com/ibm/wsspi/bootstrap/WSPreLauncher.class", ServerType.WAS, null), // IBM WebSphere
        this.checkResourceExists("com/ibm/ws/kernel/boot/cmdline/EnvCheck.class", ServerType.WAS, "LIBERTY"), // Liberty
        this.checkResourceExists("weblogic/Server.class", ServerType.WEBLOGIC, null), // BEA Weblogic Server
        this.checkResourceExists("com/caucho/boot/ResinBoot.class", ServerType.RESIN, null),
        this.checkResourceExists("com/caucho/loader/SystemClassLoader.class", ServerType.RESIN, null)
    );
  }

  /**
   * The &= does not short-circuit, so every name is looked up even after a miss. When all exist,
   * the last name's URL is used, so the TomEE pair yields Bootstrap.class. An empty array would
   * leave exists true and then fail on offsets[-1], so at least one name is required.
   */
  private ContainerType checkResourcesExist(String[] offsets, ServerType type, String version) {
    boolean exists = true;
    for (String offset: offsets) {
      exists &= ClassLoader.getSystemResource(offset) != null;
    }
    if (exists) {
      URL url = ClassLoader.getSystemResource(offsets[offsets.length - 1]);
      if (this.containerUrl == null) this.containerUrl = url;
      log.debug("Successful check - " + url);
      return new ContainerType(url, type, version);
    } else {
      return null;
    }
  }

  /**
   * Looks only at the system class loader, so classes loaded only by application or container
   * loaders are not seen. Only the first hit sets containerUrl.
   */
  private ContainerType checkResourceExists(String resourceOffset, ServerType type, String version) {
    URL url = ClassLoader.getSystemResource(resourceOffset);
    if (url != null) {
      if (this.containerUrl == null) this.containerUrl = url;
      log.debug("Successful check - " + url);
      return new ContainerType(url, type, version);
    } else
      return null;
  }

  /**
   * Returns the first non-null argument in order, or null when all are null, which
   * identifyContainer treats as no container found.
   */
  @SuppressWarnings("unchecked")
  private <T> T firstNonNull(T... values) {
    for (T value: values) {
      if (value != null)
        return value;
    }
    return null;
  }
}
