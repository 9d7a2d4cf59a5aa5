/*
 * Maps an Eclipse launch configuration to a JRebel launch-config handler by comparing the
 * configuration's type identifier against three fixed id lists. createRebelLaunchConfig checks the
 * lists in order, so an id found in an earlier list wins. The two overloaded typeIdMatches methods
 * do the per-list and per-pattern comparison, and a CoreException while reading the type counts as
 * no match. Ids that match none of the lists are logged at info level and yield null, leaving the
 * launch to other providers.
 */
package com.talnolio.eclipse.launcher.providers;

import com.talnolio.eclipse.launcher.launchconfig.IRebelLaunchConfig;
import com.talnolio.eclipse.launcher.launchconfig.VMArgsDynArgsRebelLaunchConfig;
import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.plugin.Agent;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;

public class DefaultRebelLaunchConfigProvider implements IRebelLaunchConfigProvider {

  private static final Logger log = LoggerFactory.getInstance(DefaultRebelLaunchConfigProvider.class);

  private static final String[] STD_ADAPTOR_TYPE_IDS = {
      "org.eclipse.jdt.launching.localJavaApplication",
      "org.eclipse.jdt.launching.javaApplet",
      "org.eclipse.jdt.junit.launchconfig",
      "org.maven.ide.eclipse.Maven2LaunchConfigurationType",
      "org.eclipse.m2e.Maven2LaunchConfigurationType",
      "scala.application",
      "scala.interpreter",
      "org.eclipse.pde.ui.RuntimeWorkbench",
      "org.eclipse.pde.ui.EquinoxLauncher",
      "org.eclipse.pde.ui.JunitLaunchConfig",
      "org.eclipse.rap.ui.launch.RAPLauncher",
      "org.eclipse.rap.ui.launch.RAPJUnitTestLauncher",
      "RunJettyRunWebApp",
      "org.springframework.ide.eclipse.boot.launch",
      "net.sourceforge.eclipsejetty.launchConfigurationType"
  };

  private static final String[] UNQUOTED_ADAPTOR_TYPE_IDS = {
      "org.syvarel.ide.eclipse.core.launchconfig",
  };

  private static final String[] GAE_ADAPTOR_TYPE_IDS = {
      "com.google.gdt.eclipse.suite.webapp",
  };

  @Override
  public IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration config, Agent agent) {
    if (typeIdMatches(config, STD_ADAPTOR_TYPE_IDS)) {
      return new VMArgsDynArgsRebelLaunchConfig(agent, true);
    } else if (typeIdMatches(config, UNQUOTED_ADAPTOR_TYPE_IDS)) {
      return new VMArgsDynArgsRebelLaunchConfig(agent, false);
    } else if (typeIdMatches(config, GAE_ADAPTOR_TYPE_IDS)) {
      // GAE ids also yield null, but unlike unknown ids they are not logged, so a matching GAE
      // launch produces no log line here.
      return null;
    } else {
      logUnknownLaunchConfig(config);
    }
    return null;
  }

  /**
   * Returns true as soon as any pattern in the array matches; an empty array yields false.
   */
  private boolean typeIdMatches(ILaunchConfiguration config, String[] typeIdPatterns) {
    for (String configTypeId : typeIdPatterns) {
      if (typeIdMatches(config, configTypeId)) {
        return true;
      }
    }
    return false;
  }

  private boolean typeIdMatches(ILaunchConfiguration config, String typeIdPattern) {
    try {
      ILaunchConfigurationType type = config.getType();
      // A trailing '*' makes the pattern a prefix match: for example 'scala.*' is cut to 'scala.'
      // and would accept 'scala.application'. Any other pattern must equal the id exactly.
      if (typeIdPattern.endsWith("*")) {
        // only compare the prefix up until the '*'
        String partialId = typeIdPattern.substring(0, typeIdPattern.length() - 1);
        if (type.getIdentifier().startsWith(partialId)) {
          return true;
        }
      } else {
        // this is an exact comparison
        if (type.getIdentifier().equals(typeIdPattern)) {
          return true;
        }
      }
      return false;
    } catch (CoreException e) {
      // Treating a failed type lookup as a non-match lets the caller move on to the next pattern
      // and the next list instead of aborting.
      return false;
    }
  }

  private void logUnknownLaunchConfig(ILaunchConfiguration config) {
    try {
      log.info("unknown type " + config.getType().getIdentifier());
    } catch (CoreException e) {
      e.printStackTrace();
    }
  }

}
