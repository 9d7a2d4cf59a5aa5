/*
 * Server rule set for the TCSERVER type. Presence alone is checked by looking for a
 * lib/tcServer*.jar file. Full detection also asks the context for the "tc-runtime" property from
 * versions.properties, using the same jar pattern, and turns it into a ServerVersion.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Arrays;
import java.util.Collection;

public class RulesTcServerVersion extends ServerRuleSet {

	/**
	 * Holds one detector, which calls detectVersion every time it runs, so the version is read on
	 * each detection.
	 */
	private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
		new ContainerDetector() {
			public ContainerInfo detect() {
				return detectVersion();
			}
		}
	);

	private ContainerInfo detectVersion() {
		// Relies on getContext() already returning a context by the time a detector runs.
		String version = getContext().readJarProperty("versions.properties", "tc-runtime", new String[]{"lib", "tcServer*.jar"});
		return new ContainerInfo(ServerType.TCSERVER, ServerVersion.fromString(version));
	}

	@Override
	public Collection<ContainerDetector> getContainerDetectors() {
		return containerDetectors;
	}

	@Override
	public ContainerInfo detectServerTypeOnly(InvestigatorContext ctx) {
		if (ctx.hasFile(new String[]{"lib", "tcServer*.jar"})) {
			return new ContainerInfo(ServerType.TCSERVER);
		} else {
			return null;
		}
	}
}
