/*
 * Runs a list of container identifiers against one directory and collects every identification
 * they produce. A runner is built with either caller-supplied identifiers or, when none are given,
 * a default set of nine server rule sets. identifyContainers then asks each identifier in array
 * order and keeps the non-null results in that same order.
 */
package com.talnolio.xrebel.container;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesGlassfishVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesJBossVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesJettyVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesTomcatVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesTomeeVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesVirgoVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesWeblogicVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesWebsphereVersion;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules.RulesWlpVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class RuleSetRunner {

  private final File directory;
  private final ContainerIdentifier[] ruleSets;

  private static ContainerIdentifier[] defaultRuleSets() {
    return new ContainerIdentifier[]{
      new RulesGlassfishVersion(),
      new RulesJBossVersion(),
      new RulesJettyVersion(),
      new RulesTomcatVersion(),
      new RulesTomeeVersion(),
      new RulesVirgoVersion(),
      new RulesWeblogicVersion(),
      new RulesWebsphereVersion(),
      new RulesWlpVersion()
    };
  }

  /**
   * Passing null or no identifiers, as in new RuleSetRunner(dir), selects the defaults; a fresh
   * default array is built for each such runner.
   */
  RuleSetRunner(final File directory, final ContainerIdentifier ... ruleSets) {
    this.directory = directory;
    if (ruleSets == null || ruleSets.length == 0) {
      this.ruleSets = defaultRuleSets();
    } else {
      this.ruleSets = ruleSets;
    }
  }

  List<ContainerInfo> identifyContainers() {
    final List<ContainerInfo> infos = new ArrayList<ContainerInfo>();

    // The same directory goes to every identifier. Results keep the identifiers' order, so with
    // the defaults a Glassfish match comes before a Tomcat match. An exception from any identifier
    // propagates, and the results gathered before it are lost.
    for (final ContainerIdentifier set : this.ruleSets) {
      final ContainerInfo info = set.identifyContainer(this.directory);
      if (info != null) {
        infos.add(info);
      }
    }
    return infos;
  }
}
