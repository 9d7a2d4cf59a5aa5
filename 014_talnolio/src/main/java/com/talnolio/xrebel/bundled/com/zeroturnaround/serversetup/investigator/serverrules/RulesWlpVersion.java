/*
 * Reads the version for ServerType.WLP from the com.ibm.websphere.productVersion property of
 * lib/versions/WebSphereApplicationServer.properties, through a single detector.
 * detectServerTypeOnly returns null, so this rule offers no type-only check.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Collection;
import java.util.Collections;

public class RulesWlpVersion extends ContainerIdentifier {

  private static final String KEY = "com.ibm.websphere.productVersion";
  private static final String PROPERTIES_FILE = "WebSphereApplicationServer.properties";

  private final Collection<ContainerDetector> containerDetectors = Collections.singletonList(
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectVersion();
      }
    }
  );

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    return null;
  }

  private ContainerInfo detectVersion() {
    String version = getContext().readFileProperty(KEY, new String[]{"lib", "versions", PROPERTIES_FILE});
    // A value equal to the text "null" produces no result rather than a version built from that
    // text.
    if (!version.equals("null")) {
      return new ContainerInfo(ServerType.WLP, new ServerVersion(version));
    }
    return null;
  }
}
