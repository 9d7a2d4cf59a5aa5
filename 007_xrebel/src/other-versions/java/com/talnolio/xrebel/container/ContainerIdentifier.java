/*
 * Works out which application server the agent runs in and reports its type and version through
 * Describable. The first describe call triggers a single identification, cached under a lock.
 * detectContainerType probes the system class loader for known server classes,
 * identifyNormalContainer runs the rule sets on up to five parent directories of the matched
 * location, and identifyStandalone tries embedded-Jetty and fallback rules at the location itself.
 * filterLatestVersions reduces each rule run to the most specific compatible version per server
 * type. When nothing matches, an UNKNOWN result with an empty directory and version is used.
 */
package com.talnolio.xrebel.container;

import com.talnolio.xrebel.Describable;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesGlassfishVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesJBossVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesTomeeVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesWeblogicVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesWebsphereVersion;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.container.serverrules.EmbeddedJettyVersionRules;
import com.talnolio.xrebel.container.serverrules.FallbackRules;
import com.talnolio.xrebel.container.serverrules.JettyIdentifier;
import com.talnolio.xrebel.container.serverrules.ResinIdentifier;
import com.talnolio.xrebel.container.serverrules.TomcatIdentifier;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@Singleton
public final class ContainerIdentifier implements Describable {

  private static final Logger LOG = LoggerFactory.getLogger("ContainerIdentifier");

  /**
   * Order matters: identifyFromRuleSets takes the first surviving result, so earlier entries win
   * when several servers match one directory.
   */
  private static final ServerRuleSet[] RULE_SETS = {
    new RulesGlassfishVersion(),
    new RulesJBossVersion(),
    new JettyIdentifier(),
    new TomcatIdentifier(),
    new RulesTomeeVersion(),
    new RulesWeblogicVersion(),
    new ResinIdentifier(),
    new RulesWebsphereVersion(),
  };

  /**
   * Set only inside getContainerInfo under its lock; identifyContainer never returns null, so
   * after one successful call the value is never recomputed.
   */
  private ContainerInfo containerInfo;

  @Override
  public String describe() {
    // Returns the enum constant name, e.g. UNKNOWN when no server was recognised.
    return getContainerInfo().getServerType().name();
  }

  @Override
  public String describeMarked() {
    return getContainerInfo().getServerVersion().toString();
  }

  /**
   * Synchronized so that concurrent first calls do not both run identification.
   */
  private synchronized ContainerInfo getContainerInfo() {
    if (containerInfo == null)
      containerInfo = identifyContainer();
    return containerInfo;
  }

  private ContainerInfo identifyContainer() {
    LOG.debug("Identifying container");

    ContainerType containerType = detectContainerType();
    LOG.debug("ContainerType: " + containerType);

    ContainerInfo info = null;
    try {
      // A null type skips the directory walk; identifyStandalone then also returns null, which
      // leads to the UNKNOWN result.
      if (containerType != null)
        info = identifyNormalContainer(containerType.location);

      if (info == null)
        info = identifyStandalone(containerType);
    } catch (Exception e) {
      // An exception from either step is logged and treated as no match.
      LOG.error("Failed to identify container", e);
    }
    if (info != null)
      return info;

    return new ContainerInfo.Builder(ServerType.UNKNOWN).withDirectory(new File("")).withVersion("").build();
  }

  private ContainerInfo identifyNormalContainer(File file) {
    LOG.debug("Identifying normal container at " + file);
    ContainerInfo info = null;
    File dir = file;
    // A location that does not exist yields null without any walk.
    if (file.exists()) {
      // walk up to five parent directories looking for a server installation
      for (int i = 0; i < 5 && dir != null; i++) {
        // The walk starts at the parent, not the location itself: for /a/b/c/d.jar it tries
        // /a/b/c, /a/b, /a and /, then stops when getParentFile returns null.
        dir = dir.getParentFile();
        if (dir != null) {
          final RuleSetRunner runner = new RuleSetRunner(dir, RULE_SETS);
          try {
            LOG.debug("Solving for dir " + dir);
            info = identifyFromRuleSets(runner);
            // Stops at the nearest ancestor that yields a result; an exception for one directory
            // is logged and the next parent is tried.
            if (info != null) {
              LOG.debug("Success");
              break;
            }
          } catch (Exception e) {
            LOG.error("Error solving or retreiving normal container info", e);
          }
        }
      }
    }
    return info;
  }


  private ContainerInfo identifyFromRuleSets(RuleSetRunner runner) {
    try {
      final List<ContainerInfo> polls = filterLatestVersions(runner.identifyContainers());
      // The first entry after filtering is taken, which is the earliest rule set with a surviving
      // match.
      return polls.isEmpty() ? null : polls.get(0);
    } catch (final Throwable e) {
      LOG.warn("Unable to retrieve container info ", e);
      return null;
    }
  }

  /**
   * Keeps one entry per group of compatible versions of a server type, preferring the longest one.
   * Example: Tomcat 7 then Tomcat 7.0.42 gives [7.0.42], which takes 7's index; Tomcat 7 and
   * Tomcat 8 are both kept.
   */
  private static List<ContainerInfo> filterLatestVersions(
      final List<ContainerInfo> containers) {
    final List<ContainerInfo> result = new ArrayList<ContainerInfo>();

    for (final ContainerInfo info : containers) {
      boolean add = true;
      final int size = result.size();
      for (int j = 0; j < size; j++) {
        final ContainerInfo model = result.get(j);
        if (model.getServerType() == info.getServerType()) {
          final ServerVersion modelVersion = model.getServerVersion();
          final ServerVersion infoVersion = info.getServerVersion();
          if (isVersionCompatible(modelVersion, infoVersion)) {
            add = false;
            // When the entry already present is as long or longer, it stays and the new one is
            // dropped.
            if (modelVersion.getParts().length < infoVersion.getParts().length) {
              result.remove(j);
              result.add(j, info);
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
   * Versions are compatible when they agree on every position both have: [7,0] and [7,0,42] match,
   * [7] and [8] do not, and an empty parts array matches anything.
   */
  private static boolean isVersionCompatible(
      final ServerVersion v1, final ServerVersion v2) {
    final int[] versions1 = v1.getParts();
    final int[] versions2 = v2.getParts();

    final int minVersionLength = Math.min(versions1.length, versions2.length);
    for (int i = 0; i < minVersionLength; i++) {
      if (versions1[i] != versions2[i]) {
        return false;
      }
    }
    return true;
  }



  /**
   * <p>
   * Identifies standalone containers, such as embedded Jetty, falling back to the
   * detected container type.
   * </p>
   */
  private ContainerInfo identifyStandalone(ContainerType containerType) {
    LOG.debug("Identifying standalone container");

    ContainerInfo info = null;
    // Both rules examine the detected location itself; EmbeddedJettyVersionRules is asked first,
    // then FallbackRules built from the detected type.
    if (containerType != null) {
      final RuleSetRunner runner = new RuleSetRunner(containerType.location,
          new EmbeddedJettyVersionRules(),
          new FallbackRules(containerType)
          );
      try {
        info = identifyFromRuleSets(runner);
      } catch (Exception e) {
        LOG.error("Failed to detect standalone container", e);
      }
    }
    return info;
  }



  private ContainerType detectContainerType() {
    LOG.debug("Detecting container type");

    // Every match call below runs before firstNonNull is entered, so all resources are probed and
    // each hit is logged. Only the first non-null result in this order is returned, so the
    // combined TomEE check comes before plain Tomcat and org/jboss/Main comes before the JBoss 7
    // check.
    return firstNonNull(
        // OSGi type servers
        matchResource("org/eclipse/virgo/osgi/launcher/Launcher.class", ServerType.VIRGO, null),

        // JBoss
        matchResource("org/jboss/Main.class", ServerType.JBOSS, null),
        // JBoss 7
        matchResource("org/jboss/modules/Main.class", ServerType.JBOSS, "7"),

        // Glassfish
        matchResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class", ServerType.GLASSFISH, null),

        // Glassfish embedded
        matchResource("org/glassfish/embeddable/GlassFishRuntime.class", ServerType.GLASSFISH, null),

        // TomEE when started with Java agent
        matchAllResources(new String[] { "org/apache/openejb/javaagent/Agent.class",
            "org/apache/catalina/startup/Bootstrap.class" }, ServerType.TOMCAT, null),

        // Tomcat
        matchResource("org/apache/catalina/startup/Bootstrap.class", ServerType.TOMCAT, null),
        // Tomcat embedded
        matchResource("org/apache/catalina/startup/Tomcat.class", ServerType.TOMCAT, null),

        // Jetty
        matchResource("org/eclipse/jetty/server/Server.class", ServerType.JETTY, null),
        matchResource("org/eclipse/jetty/start/Main.class", ServerType.JETTY, null),
        matchResource("org/mortbay/start/Main.class", ServerType.JETTY, null),

        // OC4J
        matchResource("com/evermind/server/OC4JServer", ServerType.OC4J, "9"),
        matchResource("oracle/oc4j/loader/boot/BootStrap", ServerType.OC4J, "10"),

        // WebSphere
        matchResource("com/ibm/wsspi/bootstrap/WSPreLauncher.class", ServerType.WAS, null),
        // WebSphere Liberty profile (WLP)
        matchResource("com/ibm/ws/kernel/boot/cmdline/EnvCheck.class", ServerType.WAS, "LIBERTY"),

        // Weblogic server
        matchResource("weblogic/Server.class", ServerType.WEBLOGIC, null),

        // Resin server
        matchResource("com/caucho/boot/ResinBoot.class", ServerType.RESIN, null),
        // Resin in embedded mode
        matchResource("com/caucho/loader/SystemClassLoader.class", ServerType.RESIN, null)
        );
  }

  private ContainerType matchAllResources(String[] resources, ServerType type, String version) {
    boolean result = true;
    for (final String resource : resources) {
      // The &= operator does not short-circuit, so every resource is looked up even after a miss;
      // the match needs all of them present.
      result &= ClassLoader.getSystemResource(resource) != null;
    }
    if (result) {
      // The reported location is that of the last resource, so the array must hold at least one
      // entry.
      final URL loc = ClassLoader.getSystemResource(resources[resources.length - 1]);
      LOG.debug("Successful check - " + loc);
      return new ContainerType(loc, type, version);
    }
    return null;
  }


  private ContainerType matchResource(String resource, ServerType type, String version) {
    // ClassLoader.getSystemResource searches only the system class loader and returns null when
    // the resource is absent.
    final URL loc = ClassLoader.getSystemResource(resource);
    if (loc != null) {
      LOG.debug("Successful check - " + loc);
      return new ContainerType(loc, type, version);
    }
    return null;
  }

  /**
   * Returns the first non-null argument, or null when all are null or none are given.
   */
  private <T> T firstNonNull(T ... items) {
    for (final T item : items) {
      if (item != null)
        return item;
    }
    return null;
  }

}
