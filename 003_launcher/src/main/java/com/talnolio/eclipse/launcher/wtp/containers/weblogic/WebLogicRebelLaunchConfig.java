/*
 * Hands the agent's arguments to WebLogic through the JAVA_OPTIONS environment variable, passing
 * the base class a flag that is true on Windows.
 */
package com.talnolio.eclipse.launcher.wtp.containers.weblogic;

import com.talnolio.eclipse.launcher.launchconfig.EnvVarDynArgsRebelLaunchConfig;
import com.talnolio.eclipse.launcher.plugin.Agent;

import org.zeroturnaround.common.util.EnvironmentUtil;

public class WebLogicRebelLaunchConfig extends EnvVarDynArgsRebelLaunchConfig {

  public WebLogicRebelLaunchConfig(Agent agent) {
    super(agent, "JAVA_OPTIONS", EnvironmentUtil.isWindows());
  }
}
