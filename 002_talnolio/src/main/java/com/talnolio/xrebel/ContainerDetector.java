/*
 * Detects which application servers are installed under a directory by running a list of container
 * rules against it. The detector keeps the directory, optional context options and the rules.
 * detectContainers builds one DirectoryDSLContext for the directory, hands it to each rule in
 * turn, and collects the container info of every rule that reports a match. A null or empty rule
 * list falls back to the nine default rules.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContextOptions;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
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

public class ContainerDetector {
  private final File directory;

  private final ContainerRule[] rules;

  private final ContextOptions options;

  /**
   * Builds fresh rule instances on each call, so detectors never share rule objects taken from
   * here.
   */
  public static ContainerRule[] defaultRules() {
    return new ContainerRule[] {
        new RulesGlassfishVersion(),
        new RulesJBossVersion(),
        new RulesJettyVersion(),
        new RulesTomcatVersion(),
        new RulesTomeeVersion(),
        new RulesVirgoVersion(),
        new RulesWeblogicVersion(),
        new RulesWebsphereVersion(),
        new RulesWlpVersion() };
  }

  /**
   * Calling with no rules passes an empty array, which the delegated constructor replaces with the
   * defaults.
   */
  public ContainerDetector(File directory, ContainerRule... rules) {
    this(directory, null, rules);
  }

  public ContainerDetector(File directory, ContextOptions options, ContainerRule... rules) {
    this.directory = directory;
    this.rules = (rules == null || rules.length == 0) ? defaultRules() : rules;
    this.options = options;
  }

  public List<ContainerInfo> detectContainers() {
    final List<ContainerInfo> installInfo = new ArrayList<ContainerInfo>();

    final ServerDSLContext context = new DirectoryDSLContext(directory);
    if (options != null) {
      context.setOptions(options);
    }

    // Results follow rule order, and several rules may match the same directory; each call creates
    // a new context and re-initializes the stored rules with it.
    for (final ContainerRule rule : rules) {
      rule.init(context);

      if (rule.detectContainer() != null) {
        installInfo.add(rule.getContainerInfo());
      }
    }

    return installInfo;
  }
}
