/*
 * Reports TomEE and its version from the Implementation-Version manifest attribute of
 * lib/tomee-catalina-*.jar, through a single detector. The one special case cross-checks
 * lib/catalina.jar to relabel a "4.0.0" reading. detectServerTypeOnly only checks that such a jar
 * exists, returning a versionless TomEE info or null.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Arrays;
import java.util.Collection;

public class RulesTomeeVersion extends ContainerIdentifier {


  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectVersion();
      }
    });

  private ContainerInfo detectVersion() {
    String version = getContext().readManifestAttribute("Implementation-Version", "lib", "tomee-catalina-*.jar");
    // a 4.0.0 build that ships catalina.jar 7.0.27 is really TomEE 1.0.0
    if ( version.trim().equals("4.0.0") ) {
      try {
        String version2 = getContext().readManifestAttribute("Implementation-Version", "lib", "catalina.jar");
        if ( version2.trim().equals("7.0.27") ) {
          version = "1.0.0";
        }
      } catch ( InvestigatorException ignore ) {
        // catalina.jar seems to be missing, fallback to detected version.
      }
    }

    // The value parsed here is either the raw tomee-catalina value or the "1.0.0" override.
    return new ContainerInfo(ServerType.TOMEE, ServerVersion.parse(version));
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // Matches the same wildcard jar that detectVersion reads, so a positive type check implies the
    // version read has a jar to open.
    if (context.exists(new String[]{"lib", "tomee-catalina-*.jar"})) {
      return new ContainerInfo(ServerType.TOMEE);
    }
    return null;
  }

}
