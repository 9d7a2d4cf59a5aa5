/*
 * Reports a container that is known in advance instead of probing files. The constructor stores a
 * ContainerType, and the single detector turns its type and version into a ContainerInfo, or
 * returns null when no type was given.
 */
package com.talnolio.xrebel.container.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.container.ContainerType;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * Fallback rule that reports the container type given up front, if any.
 */
public class FallbackRules extends ServerRuleSet {

  /**
   * May be null, and then the detector never reports a container.
   */
  private final ContainerType info;

  private final Collection<ContainerDetector> containerDetectors =
    Arrays.<ContainerDetector>asList(new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectContainerVersion();
      }
    });

  public FallbackRules(ContainerType info) {
    this.info = info;
  }
  
  private ContainerInfo detectContainerVersion() {
    if (info != null) {
      String version = info.version;
      if (version == null) {
        // A missing version becomes an empty string, so versionString always receives a non-null
        // value.
        version = "";
      }

      // The root is an empty-path File because no directory is inspected for this rule.
      return new ContainerInfo.Builder(info.type)
          .rootDir(new File(""))
          .versionString(version)
          .build();
    } else {
      // this is just a fallback rule
      return null;
    }
  }

  public ContainerInfo detectServerTypeOnly(InvestigatorContext ctx) {
    return null;
  }

  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

}
