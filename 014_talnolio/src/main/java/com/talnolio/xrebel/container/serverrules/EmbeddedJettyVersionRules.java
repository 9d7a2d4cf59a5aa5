/*
 * Identifies an embedded Jetty from the manifest attributes the context reads when no jar is
 * named. It returns JETTY with the parsed version only when the vendor text contains "Jetty".
 * Otherwise its single detector returns null, and detectServerTypeOnly always returns null.
 */
package com.talnolio.xrebel.container.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Arrays;
import java.util.Collection;

public class EmbeddedJettyVersionRules extends ContainerIdentifier {

  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(new ContainerDetector() {
    @Override
    public ContainerInfo detect() {
      return detectJettyVersion();
    }

  });

  private ContainerInfo detectJettyVersion() {
    String vendor = getContext().readManifestAttribute("Implementation-Vendor");
    // The version is read and stripped before the vendor is checked, so a raw "x: 9.4.1 " becomes
    // "9.4.1".
    String version = HeaderValueParser.valueAfterColon(getContext().readManifestAttribute("Implementation-Version"));

    // The match is case-sensitive, so a vendor written as "jetty" in lower case falls through to
    // null.
    if (vendor.contains("Jetty")) {
      return new ContainerInfo(ServerType.JETTY, ServerVersion.parse(version));
    } else {
      return null;
    }
  }


  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    return null;
  }
}
