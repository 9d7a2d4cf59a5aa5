/*
 * Recognises an Eclipse Virgo install from the Bundle-Version of one of two jars, the kernel
 * equinox extensions jar or the OSGi launcher jar. Both detectors share detectVersion and differ
 * only in the jar name pattern they pass, and the kernel extensions jar comes first in list order.
 * detectServerTypeOnly reports VIRGO when either jar exists in the root or in lib, without reading
 * a version.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Arrays;
import java.util.Collection;

public class RulesVirgoVersion extends ServerRuleSet {

  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectVersion("org.eclipse.virgo.kernel.equinox.extensions*.jar");
      }
    },
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectVersion("org.eclipse.virgo.osgi.launcher*.jar");
      }
    });

  /**
   * A matching jar under lib takes precedence, and the root copy is read only when lib has none.
   */
  private ContainerInfo detectVersion(String jarName) {
    String version;
    if(getContext().fileExists(new String[]{"lib", jarName})) { // jar may be under lib or directly in the server root
      version = getContext().getManifestAttribute("Bundle-Version", "lib", jarName);
    } else {
      version = getContext().getManifestAttribute("Bundle-Version", jarName);
    }


    // The type is VIRGO whichever of the two jars supplied the version.
    return new ContainerInfo.Builder(ServerType.VIRGO)
        .version(ServerVersion.parse(version))
        .serverRoot(getContext().getServerRoot())
        .build();
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // Checks both the root and lib, the same places detectVersion looks.
    if (context.fileExists(new String[]{"org.eclipse.virgo.kernel.equinox.extensions*.jar"}) ||
        context.fileExists(new String[]{"org.eclipse.virgo.osgi.launcher*.jar"}) ||
        context.fileExists(new String[]{"lib", "org.eclipse.virgo.kernel.equinox.extensions*.jar"}) ||
        context.fileExists(new String[]{"lib", "org.eclipse.virgo.osgi.launcher*.jar"})) {
      return new ContainerInfo.Builder(ServerType.VIRGO)
          .serverRoot(context.getServerRoot())
          .build();
    }
    return null;
  }
}
