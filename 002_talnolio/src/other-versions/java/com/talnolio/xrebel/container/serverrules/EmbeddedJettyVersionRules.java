/*
 * Recognises an embedded Jetty by reading the manifest opened through the context and checking
 * that its Implementation-Vendor mentions Jetty. The single detector delegates to
 * detectJettyVersion. On a match it reports the context home directory with the trimmed
 * Implementation-Version parsed by ServerVersion. On no match, and in every case for
 * detectServerTypeOnly, the result is null.
 */
package com.talnolio.xrebel.container.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;

import java.util.Arrays;
import java.util.Collection;

/**
 * Embedded Jetty rules.
 */
public class EmbeddedJettyVersionRules extends ContainerRule {

  private final Collection<ContainerRule.ContainerDetector> containerDetectors = Arrays.asList(
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectJettyVersion();
      }
    }
  );

  private ContainerInfo detectJettyVersion() {
    // The path starts with '!' and has no jar name before it, unlike the other rules, and the
    // following attribute reads take their values from this manifest.
    getContext().openFile("!META-INF/MANIFEST.MF");

    String implVendor = getContext().attribute("Implementation-Vendor").asText();
    String version = getContext().attribute("Implementation-Version").valueAfter(':');

    version = version.trim();

    // String.contains is case-sensitive, so a vendor spelled only "jetty" in lower case gives
    // null.
    if (implVendor.contains("Jetty")) {
      return new ContainerInfo(getContext().getHomeDir(), ServerType.JETTY, ServerVersion.parse(version), null);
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
