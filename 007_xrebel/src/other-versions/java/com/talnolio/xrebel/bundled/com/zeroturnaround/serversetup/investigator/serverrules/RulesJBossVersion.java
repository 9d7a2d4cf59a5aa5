/*
 * Recognises JBoss AS and WildFly installs by reading version attributes from jar manifests under
 * the server root. Six detectors each read one jar from a different layout:
 * bin/client/jboss-client.jar, an OSGi configadmin bundle, or one of lib/jboss-main.jar,
 * jboss-bootstrap.jar, jboss-common.jar and jboss-system.jar. Each builds a ContainerInfo and
 * passes it through checkThatVersionRight, returning null unless the parsed major number exceeds
 * 1. detectServerTypeOnly looks for any of the same six jars without reading a version.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Arrays;
import java.util.Collection;

public class RulesJBossVersion extends ServerRuleSet {

  /**
   * The order of this list, not of the method declarations, is what getContainerDetectors returns,
   * so jboss-bootstrap.jar is tried before jboss-common.jar and jboss-system.jar.
   */
  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectServerRoot_7_1_1();
      }
    },
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectServerRoot_7_0_0();
      }
    },
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectJBoss_5_1_and_6_1();
      }
    },
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectJBoss5();
      }
    },
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectJboss4();
      }
    },
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectJBoss_4_2_1();
      }
    });

  /**
   * Accepts only a detected version whose major number is greater than 1.
   */
  private static boolean checkThatVersionRight(ContainerInfo jar) {
    // A missing ContainerInfo and a missing version both count as a mismatch, so the detectors
    // return null rather than a result without a version.
    if (jar == null) {
      return false;
    }
    ServerVersion version = jar.getVersion();
    if (version == null) {
      return false;
    }
    int[] numbers = version.getNumbers();
    // Worked case: numbers [7, 1, 1] pass, while [1, 0] or an empty array fail, so a jar reporting
    // a major version of 1 or less is rejected.
    return numbers.length >= 1 && numbers[0] > 1;
  }

  private ContainerInfo detectServerRoot_7_1_1() {
    String vendor = getContext().getManifestAttribute("Implementation-Title", "bin", "client", "jboss-client.jar");
    String version = getContext().getManifestAttribute("JBossAS-Release-Version", "bin", "client", "jboss-client.jar");
    // Only an Implementation-Title starting with "WildFly:" selects WILDFLY; a null or other title
    // leaves JBOSS, and the version comes from JBossAS-Release-Version either way.
    ServerType type = vendor != null && vendor.startsWith("WildFly:") ? ServerType.WILDFLY : ServerType.JBOSS;
    ContainerInfo ret = new ContainerInfo.Builder(type)
        .version(ServerVersion.parse(version))
        .serverRoot(getContext().getServerRoot())
        .build();
    return checkThatVersionRight(ret) ? ret : null;
  }

  private ContainerInfo detectServerRoot_7_0_0() {
    // The last segment holds a wildcard, so the configadmin bundle is matched whatever suffix
    // follows its base name.
    String version = getContext().getManifestAttribute("Bundle-Version", "bundles", "org", "jboss", "as", "osgi", "configadmin", "main", "jboss-as-osgi-configadmin-*.jar");
    ContainerInfo ret = new ContainerInfo.Builder(ServerType.JBOSS)
        .version(ServerVersion.parse(version))
        .serverRoot(getContext().getServerRoot())
        .build();
    return checkThatVersionRight(ret) ? ret : null;
  }

  private ContainerInfo detectJBoss_5_1_and_6_1() {
    // The four lib/ detectors differ only in which jar's Specification-Version they read, and all
    // of them report type JBOSS.
    String version = getContext().getManifestAttribute("Specification-Version", "lib", "jboss-main.jar");
    ContainerInfo ret = new ContainerInfo.Builder(ServerType.JBOSS)
        .version(ServerVersion.parse(version))
        .serverRoot(getContext().getServerRoot())
        .build();
    return checkThatVersionRight(ret) ? ret : null;
  }

  private ContainerInfo detectJboss4() {
    String version = getContext().getManifestAttribute("Specification-Version", "lib", "jboss-common.jar");
    ContainerInfo ret = new ContainerInfo.Builder(ServerType.JBOSS)
        .version(ServerVersion.parse(version))
        .serverRoot(getContext().getServerRoot())
        .build();
    return checkThatVersionRight(ret) ? ret : null;
  }

  private ContainerInfo detectJBoss_4_2_1() {
    String version = getContext().getManifestAttribute("Specification-Version", "lib", "jboss-system.jar");
    ContainerInfo ret = new ContainerInfo.Builder(ServerType.JBOSS)
        .version(ServerVersion.parse(version))
        .serverRoot(getContext().getServerRoot())
        .build();
    return checkThatVersionRight(ret) ? ret : null;
  }

  private ContainerInfo detectJBoss5() {
    String version = getContext().getManifestAttribute("Specification-Version", "lib", "jboss-bootstrap.jar");
    ContainerInfo ret = new ContainerInfo.Builder(ServerType.JBOSS)
        .version(ServerVersion.parse(version))
        .serverRoot(getContext().getServerRoot())
        .build();
    return checkThatVersionRight(ret) ? ret : null;
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // These six paths mirror the jars the detectors read. A match on any one yields a JBOSS result
    // with only the server root set, so a WildFly install is also reported as JBOSS here.
    if (context.fileExists(new String[]{"bin", "client", "jboss-client.jar"}) ||
        context.fileExists(new String[]{"bundles", "org", "jboss", "as", "osgi", "configadmin", "main", "jboss-as-osgi-configadmin-*.jar"}) ||
        context.fileExists(new String[]{"lib", "jboss-main.jar"}) ||
        context.fileExists(new String[]{"lib", "jboss-common.jar"}) ||
        context.fileExists(new String[]{"lib", "jboss-system.jar"}) ||
        context.fileExists(new String[]{"lib", "jboss-bootstrap.jar"})) {
      return new ContainerInfo.Builder(ServerType.JBOSS)
          .serverRoot(context.getServerRoot())
          .build();
    }
    return null;
  }
}
