/*
 * Implements the property methods for an agent by routing them through the subclass's getArgStore.
 * Reads use a store over the configuration alone, while edits build an ArgChanges and preview it
 * into the given working copy. Saving that working copy is left to the caller.
 */
package com.talnolio.eclipse.launcher.launchconfig;

import com.talnolio.eclipse.launcher.plugin.Agent;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.IArgument;

/**
 * Adds a little abstraction around args.
 */
public abstract class RebelLaunchConfig implements IRebelLaunchConfig {

    protected final Agent agent;

    public RebelLaunchConfig(Agent agent) {
        this.agent = agent;
    }

    /**
     * @return the first argument matching the property <code>name</code>, as a string
     * @throws CoreException 
     */
    @Override
    public String getProperty(ILaunchConfiguration launchable, String name) throws CoreException {
        // A null working copy is enough here because reading never writes. The first matching
        // property arg is turned into its string form.
        return getArgStore(launchable, null).findFirst(Arg.property(name,null)).get().toString();
    }

    @Override
    public void addProperty(ILaunchConfigurationWorkingCopy workingCopy, String name, String value) throws CoreException {
        ArgChanges changes = new ArgChanges();
        changes.add(Arg.property(name, value));
        // The same object is passed as config and working copy, so the store reads the unsaved
        // edits and writes back into that copy.
        getArgStore(workingCopy, workingCopy).preview(changes);
    }

    @Override
    public void removeProperty(ILaunchConfigurationWorkingCopy workingCopy, String name) throws CoreException {
        ArgChanges changes = new ArgChanges();
        changes.remove(Arg.property(name, null));
        getArgStore(workingCopy, workingCopy).preview(changes);
    }
}
