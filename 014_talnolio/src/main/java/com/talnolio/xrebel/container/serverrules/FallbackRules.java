/*
 * Reports a fixed server type and version taken from the ContainerType given at construction,
 * without inspecting the context. Its single detector returns null when that ContainerType was
 * null, and detectServerTypeOnly always returns null.
 */
package com.talnolio.xrebel.container.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;
import com.talnolio.xrebel.container.ContainerType;

import java.util.Arrays;
import java.util.Collection;

public class FallbackRules extends ContainerIdentifier {

  private final Collection<ContainerDetector> containerDetectors;
  private final ContainerType info;

  /**
   * @param info - container type whose server type and version are reported as the fallback result.
   */
  public FallbackRules(ContainerType info) {
    // The anonymous detector reads the info field each time detect runs, not when it is built, so
    // assigning info after this line is enough.
    this.containerDetectors = Arrays.asList(new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectContainerVersion();
      }
    });
    this.info = info;
  }

  private ContainerInfo detectContainerVersion() {
    if (info != null) {
      // A null version becomes the empty string and goes through the ServerVersion constructor
      // rather than through parse.
      String version = info.version == null ? "" : info.version;
      return new ContainerInfo(info.serverType, new ServerVersion(version));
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
