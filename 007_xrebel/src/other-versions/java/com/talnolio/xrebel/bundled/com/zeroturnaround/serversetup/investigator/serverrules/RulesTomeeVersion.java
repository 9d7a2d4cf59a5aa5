/*
 * Recognises TomEE from the Implementation-Version of lib/tomee-catalina-*.jar, using a single
 * detector. When that version is 4.0.0 and lib/catalina.jar reports 7.0.27, the reported version
 * becomes 1.0.0 instead. detectServerTypeOnly only checks that a tomee-catalina jar exists.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Arrays;
import java.util.Collection;

public class RulesTomeeVersion extends ServerRuleSet {

  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectVersion();
      }
    });

  private ContainerInfo detectVersion() {
    String version = getContext().getManifestAttribute("Implementation-Version", "lib", "tomee-catalina-*.jar");
    // Whitespace is trimmed before comparing, so a manifest value such as "4.0.0 " still triggers
    // the catalina.jar lookup.
    if (version.trim().equals("4.0.0")) {
      // read from catalina.jar
      try {
        // If catalina.jar cannot be read, the InvestigatorException is swallowed and 4.0.0 is
        // kept.
        String catalinaVersion = getContext().getManifestAttribute("Implementation-Version", "lib", "catalina.jar");
        if (catalinaVersion.trim().equals("7.0.27")) {
          version = "1.0.0";
        }
      } catch (InvestigatorException ex) {
        //ignore
      }
    }

    return new ContainerInfo.Builder(ServerType.TOMEE)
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
    // The wildcard lets a tomee-catalina jar match whatever follows the dash in its name.
    if (context.fileExists(new String[]{"lib", "tomee-catalina-*.jar"})) {
      return new ContainerInfo.Builder(ServerType.TOMEE)
          .serverRoot(context.getServerRoot())
          .build();
    }
    return null;
  }
}
