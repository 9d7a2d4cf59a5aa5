/*
 * Identifies Eclipse Virgo and reads its version from the Bundle-Version manifest header. Two
 * detectors share detectVersion, each passing a different jar-name pattern: the kernel equinox
 * extensions jar or the OSGi launcher jar. Each pattern is looked for under lib first, then at the
 * root. detectServerTypeOnly returns a versionless Virgo info when either jar exists in either
 * place.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Arrays;
import java.util.Collection;

public class RulesVirgoVersion extends ContainerIdentifier {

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
   * Prefers lib: if a match exists there, it is read there. Otherwise the root is read with no
   * existence check, so a jar missing from both places is left to readManifestAttribute's own
   * failure handling.
   */
  private ContainerInfo detectVersion(String jarPattern) {
    String version;
    if (getContext().exists(new String[]{"lib", jarPattern})) {
      version = getContext().readManifestAttribute("Bundle-Version", "lib", jarPattern);
    } else {
      version = getContext().readManifestAttribute("Bundle-Version", jarPattern);
    }
    // parse receives the Bundle-Version text exactly as read from the manifest, with no trimming
    // here.
    return new ContainerInfo(ServerType.VIRGO, ServerVersion.parse(version));
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // Checks both the root and lib, the same places detectVersion looks.
    if (
         context.exists(new String[]{"org.eclipse.virgo.kernel.equinox.extensions*.jar"})
      || context.exists(new String[]{"org.eclipse.virgo.osgi.launcher*.jar"})
      || context.exists(new String[]{"lib", "org.eclipse.virgo.kernel.equinox.extensions*.jar"})
      || context.exists(new String[]{"lib", "org.eclipse.virgo.osgi.launcher*.jar"})
    ) {
      // The type-only info carries no version; finding the version is left to the detectors.
      return new ContainerInfo(ServerType.VIRGO);
    }
    return null;
  }

}
