/*
 * Builds a container description from a ContainerType given at construction instead of inspecting
 * files or the context. The only detector returns that type and version, or null when no
 * ContainerType was given, and detectServerTypeOnly always returns null.
 */
package com.talnolio.xrebel.container.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.xrebel.container.ContainerType;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class FallbackRules extends ContainerRule {

  /**
   * Stored as passed, possibly null, and read again on each detection.
   */
  private final ContainerType info;

  private final Collection<ContainerRule.ContainerDetector> containerDetectors = Arrays.asList(
    new ContainerDetector() {

      @Override
      public ContainerInfo detect() {
        return detectContainerVersion();
      }
    }
  );

  public FallbackRules(ContainerType info) {
    this.info = info;
  }

  private ContainerInfo detectContainerVersion() {
    if (info != null) {
      // A null version becomes an empty string, so ServerVersion is never constructed from null.
      String version = info.version == null ? "" : info.version;
      // The home directory is an empty-path File, because nothing is located on disk here.
      return new ContainerInfo(new File(""), info.type, new ServerVersion(version), null);
    }
    return null;
  }

  @Override
  public Collection<ContainerRule.ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(ServerDSLContext context) {
    return null;
  }
}
