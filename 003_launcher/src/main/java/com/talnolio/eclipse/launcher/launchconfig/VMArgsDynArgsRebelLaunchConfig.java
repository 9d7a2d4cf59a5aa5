/*
 * Keeps the agent's dynamic args in the launch configuration's VM arguments attribute, building a
 * new LaunchConfigArgStore over that attribute for each call.
 */
package com.talnolio.eclipse.launcher.launchconfig;

import com.talnolio.eclipse.launcher.plugin.Agent;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.ITransientArgStore;

/**
 * Reads/writes args to the vm args xml attr.
 */
public class VMArgsDynArgsRebelLaunchConfig extends DynamicArgsRebelLaunchConfig {

    public VMArgsDynArgsRebelLaunchConfig(Agent agent, boolean useQuotedPaths) {
        super(agent, useQuotedPaths);
    }

    /**
     * attribute = vmargs
     */
    @Override
    public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
        // Uses the QUOTED formatter with quoted paths and ID otherwise, matching the agent name
        // chosen in setEnabled, with property support on.
        return LaunchConfigArgStore.forAttrVMArguments(config, workingCopy, useQuotedPaths ? ArgFormatter.QUOTED : ArgFormatter.ID, true);
    }
}
