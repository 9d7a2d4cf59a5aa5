/*
 * Recognises a ServerType.WLP installation by reading the productVersion property from
 * lib/versions/WebSphereApplicationServer.properties under the context folder. The single detector
 * returns a result holding that version and the context folder as root. It returns null when the
 * value reads as the text "null". detectServerTypeOnly always returns null, so this rule set never
 * matches on server type alone.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;

import java.util.Collection;
import java.util.Collections;

/*
 * PROPERTIES_FILE holds the product version under the property KEY.
 * */
public class RulesWlpVersion extends ServerRuleSet {
  private static final String PROPERTIES_FILE = "WebSphereApplicationServer.properties";
  private static final String KEY = "com.ibm.websphere.productVersion";

  private final Collection<ContainerDetector> containerDetectors = Collections.singletonList(
      new ContainerDetector() {
        @Override
        public ContainerInfo detect() {
          return detectVersion();
        }
      });

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    return null;
  }

  /*
  * Detect WLP version
  * */
  private ContainerInfo detectVersion() {
    // Only the literal text "null" counts as absent. Any other value, including an empty one, is
    // reported as the version.
    String version = getContext().readPropertyValue(KEY, "lib", "versions", PROPERTIES_FILE);

    if (!version.equals("null")) {
      return new ContainerInfo.Builder(ServerType.WLP)
          .setVersion(version)
          .setRoot(getContext().getFolder())
          .build();
    }

    return null;
  }

}
