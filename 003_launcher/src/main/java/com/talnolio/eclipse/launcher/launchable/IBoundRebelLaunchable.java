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
public interface IBoundRebelLaunchable<L, WC> {

    public boolean isEnabled();

    public void setEnabled(boolean enable) throws CoreException;

    public void setProperty(String key, Object value);

    public Object getProperty(String key);

    /**
     * Implementations decide whether each call yields a new copy.
     */
    public WC getWorkingCopy() throws CoreException;

    /**
     * Persists workingCopy and returns the resulting launchable.
     */
    public L saveWorkingCopy(WC workingCopy) throws CoreException;
}
