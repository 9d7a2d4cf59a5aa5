/*
 * Detects a WLP installation by reading the com.ibm.websphere.productVersion property from
 * lib/versions/WebSphereApplicationServer.properties under the context root. The single detector
 * returns that version with no domains, or null when the file or the key is missing.
 * detectServerTypeOnly always returns null, so this rule is found only through its detector.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public class RulesWlpVersion extends ContainerRule {

  public static final String PROPERTIES_FILE = "WebSphereApplicationServer.properties";
  public static final String KEY = "com.ibm.websphere.productVersion";

  private final Collection<ContainerDetector> containerDetectors = Collections.singletonList(new ContainerDetector() {
    public ContainerInfo detect() {
      return detectVersion();
    }
  });

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(ServerDSLContext context) {
    return null;
  }

  private ContainerInfo detectVersion() {
    if(fileExists(getContext(), "lib", "versions", PROPERTIES_FILE)) {
      getContext().getConfigContext();
      // String.valueOf turns a missing key into the text "null", which the next check treats as no
      // version; a property whose value is literally "null" is treated the same way.
      String productVersion = String.valueOf(getContext().navigate("lib", "versions").readProperties(PROPERTIES_FILE).get(KEY));
      if (!productVersion.equals("null")) {
        return new ContainerInfo(getContext().getRoot(), ServerType.WLP, new ServerVersion(productVersion), new File[0]);
      }
    }
    return null;
  }
}
