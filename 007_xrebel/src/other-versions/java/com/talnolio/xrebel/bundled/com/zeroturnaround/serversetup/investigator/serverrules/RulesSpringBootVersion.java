/*
 * Recognises a Spring Boot application from manifest attributes read with no jar path given,
 * falling back from Spring-Boot-Version to Implementation-Version. Its single detector returns
 * null when neither attribute is present, and detectServerTypeOnly always returns null.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Collection;
import java.util.Collections;

public class RulesSpringBootVersion extends ServerRuleSet {

  private final Collection<ContainerDetector> containerDetectors = Collections.singleton(
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectVersion();
      }
    });

  private ContainerInfo detectVersion() {
    String version = getContext().getManifestAttribute("Spring-Boot-Version");
    // Implementation-Version is read only when Spring-Boot-Version is absent, so a present
    // Spring-Boot-Version always wins.
    if(version == null) {
      version = getContext().getManifestAttribute("Implementation-Version");
    }

    if(version == null) {
      return null;
    }

    return new ContainerInfo.Builder(ServerType.SPRINGBOOT)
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
    // There is no file-based type check here, so this rule set contributes nothing to type-only
    // detection.
    return null;
  }
}
