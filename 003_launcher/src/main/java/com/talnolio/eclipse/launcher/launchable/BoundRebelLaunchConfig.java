/*
 * Binds one ILaunchConfiguration to an IRebelLaunchConfig adaptor and supplies the working-copy
 * steps that the base class's setEnabled uses: it gets a working copy, lets the adaptor edit it,
 * then saves it.
 */
package com.talnolio.eclipse.launcher.launchable;

import com.talnolio.eclipse.launcher.launchconfig.IRebelLaunchConfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * The <code>ILaunchConfiguration</code> version of {@link BoundRebelLaunchable}.
 */
public class BoundRebelLaunchConfig extends
        BoundRebelLaunchable<ILaunchConfiguration, ILaunchConfigurationWorkingCopy> {

    public BoundRebelLaunchConfig(ILaunchConfiguration launchable, IRebelLaunchConfig adaptor) {
        super(launchable, adaptor);
    }

    @Override
    public ILaunchConfigurationWorkingCopy getWorkingCopy() throws CoreException {
        return launchable.getWorkingCopy();
    }

    @Override
    public ILaunchConfiguration saveWorkingCopy(ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
        // doSave writes the edits to the configuration and returns the saved configuration, which
        // the base class's setEnabled ignores.
        return workingCopy.doSave();
    }
}
