/*
 * Identifies a GlassFish or Payara installation and its version from files under the server root
 * that the context supplies. A single detector reads Bundle-Version from the manifest of
 * glassfish/modules/glassfish.jar. The server type is decided separately, by scanning
 * glassfish/modules for file names containing payara. detectServerTypeOnly only checks that
 * glassfish.jar exists and reads no manifest.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;
import com.talnolio.xrebel.bundled.org.apache.commons.io.filefilter.WildcardFileFilter;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class RulesGlassfishVersion extends ContainerIdentifier {

  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
      new ContainerDetector() {
        @Override
        public ContainerInfo detect() {
          return detectVersionFromServerRoot();
        }
      }
      );

  private ContainerInfo detectVersionFromServerRoot() {
    String version = getContext().readManifestAttribute("Bundle-Version", "glassfish", "modules", "glassfish.jar");
    if (getType().equals(ServerType.PAYARA)) {
      version = normalize(version);
    }
    return new ContainerInfo(getType(), new ServerVersion(version));
  }

  private String normalize(String version) {
    return version.replace('_', '.');
  }

  private ServerType getType() {
    File modulesDir = getContext().resolve("glassfish", "modules");
    // File.list returns null when the path is not a readable directory, and the null check below
    // turns that case into GLASSFISH.
    String[] payaraJarFiles = modulesDir.list(new WildcardFileFilter("*payara*"));
    return payaraJarFiles != null && payaraJarFiles.length > 0
      ? ServerType.PAYARA
      : ServerType.GLASSFISH;
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    if (context.exists(new String[]{"glassfish", "modules", "glassfish.jar"})) {
      // The type comes from getType, which resolves the modules directory through getContext()
      // rather than through the context argument.
      return new ContainerInfo(getType());
    }
    return null;
  }
}
