/*
 * Identifies JBoss or WildFly installations by trying several layouts, each of which reads one
 * manifest attribute from a jar at a known path under the server root. Every detector parses the
 * value into a ServerVersion and passes the result through checkThatVersionRight. A layout whose
 * first version number is not above 1 therefore yields null rather than a bogus version.
 * detectServerTypeOnly checks the same six jar paths for existence and reports JBOSS without
 * reading any manifest.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Arrays;
import java.util.Collection;

public class RulesJBossVersion extends ContainerIdentifier {

  /**
   * The detectors run from the bin/client layout down to lib/jboss-system.jar, and
   * getContainerDetectors exposes them in this same order.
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
      /*
      * This is very old version very low priority
      */
      new ContainerDetector() {
        @Override
        public ContainerInfo detect() {
          return detectJBoss_4_2_1();
         }
      }
      );

  /**
   * Accepts a result only when it has a version whose first number exceeds 1. Numbers 7,1,1 pass
   * because 7 > 1, while a first number of 0 or 1 fails, as do an empty number array and a missing
   * version.
   */
  private static boolean checkThatVersionRight(ContainerInfo info) {
    if (info == null) {
      return false;
    }

    ServerVersion version = info.getVersion();

    if (version == null) {
      return false;
    }

    int[] numbers = version.getNumbers();

    if (numbers.length < 1) {
      return false;
    }

    return numbers[0] > 1;
  }

  private ContainerInfo detectServerRoot_7_1_1() {
    ContainerInfo info;
    // Both attributes come from the manifest of bin/client/jboss-client.jar: the title decides the
    // server type and the release attribute supplies the version.
    String implementationTitle = getContext().readManifestAttribute("Implementation-Title", "bin", "client", "jboss-client.jar");
    String release = getContext().readManifestAttribute("JBossAS-Release-Version", "bin", "client", "jboss-client.jar");

    // A title that starts with WildFly: marks a WildFly install; any other title is reported as
    // JBOSS.
    ServerType type = implementationTitle.startsWith("WildFly:") ? ServerType.WILDFLY : ServerType.JBOSS;
    info = new ContainerInfo(type, ServerVersion.parse(release));

    return checkThatVersionRight(info) ? info : null;
  }

  private ContainerInfo detectServerRoot_7_0_0() {
    ContainerInfo info;
    // The last path element is a pattern containing a * wildcard rather than a fixed file name.
    String version = getContext().readManifestAttribute("Bundle-Version", "bundles", "org", "jboss", "as", "osgi", "configadmin", "main", "jboss-as-osgi-configadmin-*.jar");

    info = new ContainerInfo(ServerType.JBOSS, ServerVersion.parse(version));

    return checkThatVersionRight(info) ? info : null;
  }

  private ContainerInfo detectJBoss_5_1_and_6_1() {
    ContainerInfo info;
    // Reads Specification-Version from lib/jboss-main.jar; detectJboss4, detectJBoss_4_2_1 and
    // detectJBoss5 below follow the same steps with other jars in lib.
    String version = getContext().readManifestAttribute("Specification-Version", "lib", "jboss-main.jar");

    info = new ContainerInfo(ServerType.JBOSS, ServerVersion.parse(version));

    return checkThatVersionRight(info) ? info : null;
  }

  private ContainerInfo detectJboss4() {
    ContainerInfo info;
    String version = getContext().readManifestAttribute("Specification-Version", "lib", "jboss-common.jar");

    info = new ContainerInfo(ServerType.JBOSS, ServerVersion.parse(version));

    return checkThatVersionRight(info) ? info : null;
  }

  private ContainerInfo detectJBoss_4_2_1() {
    ContainerInfo info;
    String version = getContext().readManifestAttribute("Specification-Version", "lib", "jboss-system.jar");

    info = new ContainerInfo(ServerType.JBOSS, ServerVersion.parse(version));

    return checkThatVersionRight(info) ? info : null;
  }

  private ContainerInfo detectJBoss5() {
    ContainerInfo info;
    String version = getContext().readManifestAttribute("Specification-Version", "lib", "jboss-bootstrap.jar");

    info = new ContainerInfo(ServerType.JBOSS, ServerVersion.parse(version));

    return checkThatVersionRight(info) ? info : null;
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // Any one of the six jars is enough. Because only existence is checked, a WildFly install
    // found through jboss-client.jar is still reported as JBOSS here, unlike in
    // detectServerRoot_7_1_1.
    if (context.exists(new String[]{"bin", "client", "jboss-client.jar"}) ||
        context.exists(new String[]{"bundles", "org", "jboss", "as", "osgi", "configadmin", "main", "jboss-as-osgi-configadmin-*.jar"}) ||
        context.exists(new String[]{"lib", "jboss-main.jar"}) ||
        context.exists(new String[]{"lib", "jboss-common.jar"}) ||
        context.exists(new String[]{"lib", "jboss-system.jar"}) ||
        context.exists(new String[]{"lib", "jboss-bootstrap.jar"})) {
      return new ContainerInfo(ServerType.JBOSS);
    }
    return null;
  }
}
