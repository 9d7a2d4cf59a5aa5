/*
 * Finds which application servers are installed under one base directory by asking each identifier
 * rule to inspect it. The constructor fixes the directory and the rule set. searchContainers then
 * asks each rule in turn and gathers the results.
 */
package com.talnolio.xrebel.container;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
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

/**
 * Runs a set of server rules against a directory; falls back to the default rules when none are given.
 */
class ContainerSearch {
  /**
   * Handed unchanged to every rule's identifyContainer call; the constructor does not check it for
   * null.
   */
  private final File                                              directory;

  /**
   * A non-empty array from the caller is kept by reference, so later changes to that array affect
   * later searches.
   */
  private final com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier[] rules;

  /**
   * Builds nine new rule instances per call; this array order fixes the order of results.
   */
  private static com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier[] defaultRules() {
    return new com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier[] {
        new RulesGlassfishVersion(), new RulesJBossVersion(), new RulesJettyVersion(), new RulesTomcatVersion(), new RulesTomeeVersion(),
        new RulesVirgoVersion(), new RulesWeblogicVersion(), new RulesWebsphereVersion(), new RulesWlpVersion() };
  }

  ContainerSearch(File baseDir, com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier... rules) {
    this.directory = baseDir;
    // An explicit null array and an empty varargs call both select the defaults.
    if (rules != null && rules.length != 0) {
      this.rules = rules;
    } else {
      this.rules = defaultRules();
    }
  }

  List<ContainerInfo> searchContainers() {
    List<ContainerInfo> result = new ArrayList<ContainerInfo>();
    // With the default rules, if only the Tomcat and TomEE rules recognise the directory, the list
    // holds two entries, Tomcat first.
    for (com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier rule : rules) {
      ContainerInfo info = rule.identifyContainer(directory);
      // A null answer means the rule did not match; if no rule matches, the list returned is
      // empty, never null.
      if (info != null) {
        result.add(info);
      }
    }
    return result;
  }
}
