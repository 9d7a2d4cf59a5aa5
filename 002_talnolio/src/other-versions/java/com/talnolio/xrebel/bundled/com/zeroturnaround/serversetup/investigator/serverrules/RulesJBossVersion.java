/*
 * Detects JBoss AS and WildFly installs through six detectors, each of which opens one jar
 * manifest at a fixed place under the server root and reads a version attribute from it. The
 * detectors are held in order from the bin/client layout down to the older jars in lib. Each
 * passes its result through checkThatVersionRight and returns null when the version is missing or
 * its first number is 1 or lower. Each navigation call sets the context's position, and the
 * attribute calls that follow read from the manifest selected there. detectServerTypeOnly only
 * checks whether one of the same six files exists.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class RulesJBossVersion extends ContainerRule {
  private final Collection<ContainerDetector> containerDetectors = Arrays.asList((ContainerDetector)new ContainerDetector() {
    public ContainerInfo detect() {
      return RulesJBossVersion.this.detectServerRoot_7_1_1();
    }
  }, (ContainerDetector)new ContainerDetector() {
    public ContainerInfo detect() {
      return RulesJBossVersion.this.detectServerRoot_7_0_0();
    }
  }, (ContainerDetector)new ContainerDetector() {
    public ContainerInfo detect() {
      return RulesJBossVersion.this.detectJBoss_5_1_and_6_1();
    }
  }, (ContainerDetector)new ContainerDetector() {
    public ContainerInfo detect() {
      return RulesJBossVersion.this.detectJBoss5();
    }
  }, (ContainerDetector)new ContainerDetector() {
    public ContainerInfo detect() {
      return RulesJBossVersion.this.detectJboss4();
    }
  }, (ContainerDetector)new ContainerDetector() {
    public ContainerInfo detect() {
      return RulesJBossVersion.this.detectJBoss_4_2_1();
    }
  });

  /**
   * Accepts a result only when it and its version are non-null and the first version number is
   * above 1. For example, a first number of 7 passes, while a first number of 1 or 0, or an empty
   * number array, is rejected.
   */
  private static boolean checkThatVersionRight(ContainerInfo containerInfo) {
    if(containerInfo == null)
      return false;
    ServerVersion serverVersion = containerInfo.getVersion();
    if(serverVersion == null)
      return false;
    int[] suposedVersions = serverVersion.getNumbers();
    return suposedVersions.length >= 1 && suposedVersions[0] > 1;
  }

  private ContainerInfo detectServerRoot_7_1_1() {
    getContext().path("bin", "client").jarEntry("jboss-client.jar!META-INF/MANIFEST.MF");
    // An Implementation-Title that begins with "WildFly:" marks the install as WildFly; any other
    // title, including an empty one, leaves it as JBoss.
    String possiblyWildFly = getContext().attribute("Implementation-Title").valueAfter(':').trim();
    ServerType serverType = possiblyWildFly != null && possiblyWildFly.startsWith("WildFly:")
        ? ServerType.WILDFLY: ServerType.JBOSS;
    // Reads from the same manifest as the title, because no navigation call comes between the two
    // reads.
    String version = getContext().attribute("JBossAS-Release-Version").valueAfter(':').trim();
    ContainerInfo result = new ContainerInfo(getContext().getServerRoot(), serverType, ServerVersion.parse(version), null);
    return checkThatVersionRight(result) ? result : null;
  }

  private ContainerInfo detectServerRoot_7_0_0() {
    getContext().path("bundles", "org", "jboss", "as", "osgi", "configadmin", "main").jarEntry(
        "jboss-as-osgi-configadmin-*.jar!META-INF/MANIFEST.MF");
    String version = getContext().attribute("Bundle-Version").valueAfter(':').trim();
    ContainerInfo result = new ContainerInfo(getContext().getServerRoot(), ServerType.JBOSS, ServerVersion.parse(version), null);
    return checkThatVersionRight(result) ? result : null;
  }

  private ContainerInfo detectJBoss_5_1_and_6_1() {
    // This detector and the last three differ only in which lib jar they open; all of them read
    // Specification-Version.
    getContext().path(new String[] {"lib"}).jarEntry("jboss-main.jar!META-INF/MANIFEST.MF");
    String version = getContext().attribute("Specification-Version").valueAfter(':').trim();
    ContainerInfo result = new ContainerInfo(getContext().getServerRoot(), ServerType.JBOSS, ServerVersion.parse(version), null);
    return checkThatVersionRight(result) ? result : null;
  }

  private ContainerInfo detectJboss4() {
    getContext().path(new String[] {"lib"}).jarEntry("jboss-common.jar!META-INF/MANIFEST.MF");
    String version = getContext().attribute("Specification-Version").valueAfter(':').trim();
    ContainerInfo result = new ContainerInfo(getContext().getServerRoot(), ServerType.JBOSS, ServerVersion.parse(version), null);
    return checkThatVersionRight(result) ? result : null;
  }

  private ContainerInfo detectJBoss_4_2_1() {
    getContext().path(new String[] {"lib"}).jarEntry("jboss-system.jar!META-INF/MANIFEST.MF");
    String version = getContext().attribute("Specification-Version").valueAfter(':').trim();
    ContainerInfo result = new ContainerInfo(getContext().getServerRoot(), ServerType.JBOSS, ServerVersion.parse(version), null);
    return checkThatVersionRight(result) ? result : null;
  }

  private ContainerInfo detectJBoss5() {
    getContext().path(new String[] {"lib"}).jarEntry("jboss-bootstrap.jar!META-INF/MANIFEST.MF");
    String version = getContext().attribute("Specification-Version").valueAfter(':').trim();
    ContainerInfo result = new ContainerInfo(getContext().getServerRoot(), ServerType.JBOSS, ServerVersion.parse(version), null);
    return checkThatVersionRight(result) ? result : null;
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(ServerDSLContext context) {
    // Any one of the six files the detectors open is enough. The result always reports JBOSS,
    // never WILDFLY, with an empty version and no domain folders, and it is null when none of the
    // files exists.
    if(fileExists(context, "bin", "client", "jboss-client.jar")
        || fileExists(context, "bundles", "org", "jboss", "as", "osgi", "configadmin", "main",
            "jboss-as-osgi-configadmin-*.jar") || fileExists(context, "lib", "jboss-main.jar")
        || fileExists(context, "lib", "jboss-common.jar") || fileExists(context, "lib", "jboss-system.jar")
        || fileExists(context, "lib", "jboss-bootstrap.jar"))
      return new ContainerInfo(context.getServerRoot(), ServerType.JBOSS, new ServerVersion(), new File[0]);
    else
      return null;
  }

}
