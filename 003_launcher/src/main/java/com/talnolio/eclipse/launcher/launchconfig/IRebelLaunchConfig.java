package com.talnolio.eclipse.launcher.launchconfig;

import com.talnolio.eclipse.launcher.launchable.IRebelLaunchable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.store.ITransientArgStore;

/**
 * A {@link IRebelLaunchable} for {@link ILaunchConfiguration}s, whose args are accessed through an arg store.
 */
public interface IRebelLaunchConfig extends IRebelLaunchable<ILaunchConfiguration, ILaunchConfigurationWorkingCopy> {

    /**
     * Gets an arg store backed by the <code>config</code> and <code>workingCopy</code>
     */
    public abstract ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy) throws CoreException;
}
