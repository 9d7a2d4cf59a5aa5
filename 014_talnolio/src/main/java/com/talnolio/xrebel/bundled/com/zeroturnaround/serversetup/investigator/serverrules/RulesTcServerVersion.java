/*
 * Identifies a tc Server installation by a jar matching lib/tcServer*.jar and reads its version
 * from the tc-runtime entry of versions.properties found there. A single detector does the version
 * lookup, while detectServerTypeOnly only tests that such a jar exists.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Arrays;
import java.util.Collection;

public class RulesTcServerVersion extends ContainerIdentifier {

  /**
   * A fixed-size list from Arrays.asList holding one detector; getContainerDetectors returns this
   * same instance on every call.
   */
  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
      new ContainerDetector() {
        @Override
        public ContainerInfo detect() {
          return detectVersion();
        }
      }
      );

  // tcServer version is the tc-runtime property in versions.properties,
  // looked up beside lib/tcServer*.jar
  private ContainerInfo detectVersion() {
    String versionStr = getContext().readJarProperty("versions.properties", "tc-runtime", new String[]{"lib", "tcServer*.jar"});
    // No null check on the property value, unlike the Spring Boot rule; whatever readJarProperty
    // returns is passed straight to parse.
    return new ContainerInfo(ServerType.TCSERVER, ServerVersion.parse(versionStr));
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // A matching jar is enough to report TCSERVER. No version is read, so the result carries only
    // the type.
    if (context.exists(new String[]{"lib", "tcServer*.jar"})) {
      return new ContainerInfo(ServerType.TCSERVER);
    }
    return null;
  }

}
