/*
 * Recognises an embedded Jetty from the root's manifest. Its single detector calls
 * detectJettyVersion, which reads Implementation-Vendor and Implementation-Version through the
 * context inherited from ServerRuleSet. It builds a JETTY ContainerInfo when the vendor mentions
 * Jetty and returns null otherwise; detectServerTypeOnly does no detection.
 */
package com.talnolio.xrebel.container.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Arrays;
import java.util.Collection;

/**
 * Identifies an embedded Jetty by the vendor attribute of the manifest and reads its version.
 */
public class EmbeddedJettyVersionRules extends ServerRuleSet {

	/**
	 * Holds one detector, which only delegates to detectJettyVersion so that the check can use
	 * this rule set's context.
	 */
	private final Collection<ContainerDetector> containerDetectors =
	  Arrays.<ContainerDetector>asList(new ContainerDetector() {
		  @Override
		  public ContainerInfo detect() {
			return detectJettyVersion();
		  }
	  });

	private ContainerInfo detectJettyVersion() {
    String vendor = getContext().getManifestAttribute("Implementation-Vendor");
    String version = ManifestValues.normalize(getContext().getManifestAttribute("Implementation-Version"));

    // This is a case-sensitive substring test, so "Eclipse Jetty Project" matches but a vendor of
    // "jetty" does not.
    if (vendor.contains("Jetty")) {
      return
        new ContainerInfo.Builder(ServerType.JETTY)
          .rootDir(getContext().getRootDir())
          .version(ServerVersion.parse(version))
          .build();
    }

    // Null means this rule found no Jetty.
    return null;
  }

  public ContainerInfo detectServerTypeOnly(InvestigatorContext ctx) {
    return null;
  }
  
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }
}
