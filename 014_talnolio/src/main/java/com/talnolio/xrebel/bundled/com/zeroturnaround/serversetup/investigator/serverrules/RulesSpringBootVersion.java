/*
 * Identifies a Spring Boot application and its version from manifest attributes, using one
 * detector held in a one-element immutable set. detectServerTypeOnly returns null, so only full
 * detection recognizes Spring Boot.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Collection;
import java.util.Collections;

public class RulesSpringBootVersion extends ContainerIdentifier {

  private final Collection<ContainerDetector> containerDetectors = Collections.<ContainerDetector>singleton(
      new ContainerDetector() {
        @Override
        public ContainerInfo detect() {
          return detectVersion();
        }
      });

  private ContainerInfo detectVersion() {
    String versionStr;

    versionStr = getContext().readManifestAttribute("Spring-Boot-Version");

    // Spring-Boot-Version is preferred, and Implementation-Version is read only when the first
    // lookup gives null.
    if (versionStr == null) {
      versionStr = getContext().readManifestAttribute("Implementation-Version");
    }

    if (versionStr == null) {
      // With neither attribute present no result is produced, so a manifest lacking both is not
      // treated as Spring Boot.
      return null;
    }

    return new ContainerInfo(ServerType.SPRINGBOOT, ServerVersion.parse(versionStr));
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
