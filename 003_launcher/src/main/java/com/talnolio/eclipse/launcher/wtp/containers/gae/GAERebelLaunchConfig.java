/*
 * Handles launch configurations for Google App Engine web apps, reading their VM arguments through
 * a LaunchConfigArgStore built with the QUOTED formatter. Its working method,
 * fixDuplicateGAEAgent, looks for repeated App Engine agent options among those arguments and
 * saves a copy that keeps just one of them.
 */
package com.talnolio.eclipse.launcher.wtp.containers.gae;

import com.talnolio.eclipse.launcher.launchconfig.LaunchConfigArgStore;
import com.talnolio.eclipse.launcher.launchconfig.RebelLaunchConfig;
import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.plugin.Agent;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.ArgTriple;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.args.store.ITransientArgStore;

public class GAERebelLaunchConfig extends RebelLaunchConfig {

  private static final Logger log = LoggerFactory.getInstance(GAERebelLaunchConfig.class);

  /**
   * Matches '-javaagent:<value>' arguments whose value ends in appengine-agent.jar, such as
   * '-javaagent:/sdk/lib/appengine-agent.jar'.
   */
  private static final ArgTriple<String> ARG_GAE_AGENT = Arg.triple("-javaagent", ":",
      "appengine-agent.jar").withValuesMatching(".*appengine\\-agent\\.jar");

  public GAERebelLaunchConfig(Agent agent) {
    super(agent);
  }

  @Override
  public boolean isEnabled(ILaunchConfiguration launchable) {
    return false;
  }

  @Override
  public void setEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable)
      throws CoreException {
  }

  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable)
      throws CoreException {
  }

  @Override
  public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(
      ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy)
      throws CoreException {
    return LaunchConfigArgStore.forAttrVMArguments(config, workingCopy,
        ArgFormatter.QUOTED, false);
  }

  public void fixDuplicateGAEAgent(ILaunchConfiguration config) {
    try {
      ITransientArgStore<ILaunchConfigurationWorkingCopy> argStore = getArgStore(config, null);
      List<IArgument> gaeAgents = argStore.findAll(ARG_GAE_AGENT);
      // With zero or one agent nothing is written. With two, say /a/appengine-agent.jar and
      // /b/appengine-agent.jar, every match is removed and the first one, /a, is added back.
      if (gaeAgents.size() > 1) {
        // more than one GAE agent - remove all but the first one
        IArgument exGaeAgent = gaeAgents.get(0);
        ArgChanges changes = new ArgChanges();
        changes.remove(ARG_GAE_AGENT);
        changes.add(exGaeAgent);
        ILaunchConfigurationWorkingCopy workingCopy;
        workingCopy = argStore.preview(changes);
        // preview may give no working copy, in which case nothing is saved.
        if (workingCopy != null) {
          workingCopy.doSave();
        }
      }
    } catch (CoreException e) {
      // A CoreException is logged rather than propagated, so the method returns normally on that
      // failure.
      log.error(e);
    }
  }

}
