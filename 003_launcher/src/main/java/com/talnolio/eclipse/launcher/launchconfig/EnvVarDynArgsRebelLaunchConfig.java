/*
 * Keeps the agent's dynamic args in one environment variable of a launch configuration, building a
 * new LaunchConfigArgStore over that variable for each read or write.
 */
package com.talnolio.eclipse.launcher.launchconfig;

import com.talnolio.eclipse.launcher.plugin.Agent;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.ITransientArgStore;

/**
 * Reads/writes args to an environment variable of the launch config.
 */
public class EnvVarDynArgsRebelLaunchConfig extends DynamicArgsRebelLaunchConfig {

    private final String envVarName;

    public EnvVarDynArgsRebelLaunchConfig(Agent agent, String envVarName) {
        // Defaults to quoted paths, so enabling writes the quoted agent argument name.
        this(agent, envVarName, true);
    }

    public EnvVarDynArgsRebelLaunchConfig(Agent agent, String envVarName, boolean useQuotedPaths) {
        super(agent, useQuotedPaths);
        this.envVarName = envVarName;
    }

    @Override
    public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
        // Quoted mode pairs the QUOTED formatter with the quoted agent name, otherwise ID is used;
        // property support is always on so that property args can be found and edited.
        return LaunchConfigArgStore.forEnvVar(config, workingCopy, envVarName, useQuotedPaths ? ArgFormatter.QUOTED : ArgFormatter.ID, true);
    }
}
