/*
 * Detects Eclipse Virgo by reading Bundle-Version from the manifest of one of two kernel jars in
 * lib. The detector list holds the equinox extensions jar pattern first and the OSGi launcher jar
 * pattern second. detectServerTypeOnly reports Virgo without a version when either pattern matches
 * a file in the server root or in lib.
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

public class RulesVirgoVersion extends ContainerRule {
  private final Collection<ContainerDetector> containerDetectors = Arrays.asList((ContainerDetector)new ContainerDetector() {
    public ContainerInfo detect() {
      return RulesVirgoVersion.this.detectVersion("org.eclipse.virgo.kernel.equinox.extensions*.jar");
    }
  }, (ContainerDetector)new ContainerDetector() {
    public ContainerInfo detect() {
      return RulesVirgoVersion.this.detectVersion("org.eclipse.virgo.osgi.launcher*.jar");
    }
  });

  /**
   * fileWithVersion is a jar name pattern with the manifest path appended, as in
   * org.eclipse.virgo.osgi.launcher*.jar!META-INF/MANIFEST.MF; the trimmed Bundle-Version is then
   * parsed.
   */
  private ContainerInfo detectVersion(String fileWithVersion) {
    getContext().path(new String[] {"lib"}).jarEntry(fileWithVersion + "!META-INF/MANIFEST.MF");
    String version = getContext().attribute("Bundle-Version").valueAfter(':').trim();
    return new ContainerInfo(getContext().getServerRoot(), ServerType.VIRGO, ServerVersion.parse(version), null);
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(ServerDSLContext context) {
    // Checks the jar names directly under the root and, like detectVersion, in lib.
    if (fileExists(context, "org.eclipse.virgo.kernel.equinox.extensions*.jar")
        || fileExists(context, "org.eclipse.virgo.osgi.launcher*.jar")
        || fileExists(context, "lib", "org.eclipse.virgo.kernel.equinox.extensions*.jar")
        || fileExists(context, "lib", "org.eclipse.virgo.osgi.launcher*.jar")) {
      // Returns only the type, with an empty version and an empty domain array.
      return new ContainerInfo(context.getServerRoot(), ServerType.VIRGO, new ServerVersion(), new File[0]);
    } else {
      // Returns null when none of the four checks finds a file.
      return null;
    }
  }
}
