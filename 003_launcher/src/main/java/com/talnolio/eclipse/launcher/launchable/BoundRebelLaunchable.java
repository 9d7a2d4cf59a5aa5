package com.talnolio.eclipse.launcher.launchable;

import org.eclipse.core.runtime.CoreException;

/**
 * A <code>IRebelLaunchable</code>, bound to a specific launchable object.
 * The convenience of using this over <code>IRebelLaunchable</code> is not having to
 * pass the object each time.
 *
 * @param <L> the type of the launchable
 * @param <WC> the type of working copy of <code>L</code>
 */
public abstract class BoundRebelLaunchable<L, WC> implements IBoundRebelLaunchable<L, WC> {

    public final L launchable;
    public final IRebelLaunchable<L, WC> adaptor;

    public BoundRebelLaunchable(L launchable, IRebelLaunchable<L, WC> adaptor) {
        this.launchable = launchable;
        this.adaptor = adaptor;
    }

    @Override
    public boolean isEnabled() {
        return adaptor.isEnabled(launchable);
    }

    @Override
    public void setEnabled(boolean enable) throws CoreException {
        // The change is made on a working copy, never on the bound launchable directly, and is
        // saved immediately afterwards.
        WC workingCopy = getWorkingCopy();
        adaptor.setEnabled(workingCopy, enable);
        // The saved result is discarded, so launchable keeps referring to the handle given at
        // construction.
        saveWorkingCopy(workingCopy);
    }

    @Override
    public void setProperty(String key, Object value) {
    }

    @Override
    public Object getProperty(String key) {
        // Always null, whatever the key.
        return null;
    }
}
