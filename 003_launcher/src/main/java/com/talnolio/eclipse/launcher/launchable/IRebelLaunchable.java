/*
 * Reads enablement and properties from a launchable L but writes them only through its working
 * copy WC, which the caller supplies and later saves.
 */
package com.talnolio.eclipse.launcher.launchable;

import org.eclipse.core.runtime.CoreException;

public interface IRebelLaunchable<L, WC> {

    public boolean isEnabled(L launchable);

    public void setEnabled(WC workingCopy, boolean enable) throws CoreException;

    public void addProperty(WC workingCopy, String key, String value) throws CoreException;

    public void removeProperty(WC workingCopy, String key) throws CoreException;

    public String getProperty(L launchable, String key) throws CoreException;

}
