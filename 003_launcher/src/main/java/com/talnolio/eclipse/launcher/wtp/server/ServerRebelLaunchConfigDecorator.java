/*
 * Forwards getArgStore, isEnabled and setEnabled to the wrapped config with the same arguments,
 * adding no step before or after. Property writes never reach the wrapped config because they stop
 * here, and getProperty always yields null.
 */
package com.talnolio.eclipse.launcher.wtp.server;

import com.talnolio.eclipse.launcher.launchconfig.IRebelLaunchConfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.store.ITransientArgStore;

/**
 * Decorator that passes JRebel settings through to the underlying {@link IRebelLaunchConfig};
 * property handling is a no-op.
 */
public class ServerRebelLaunchConfigDecorator implements IRebelLaunchConfig {
  private final IRebelLaunchConfig underlying;

  public ServerRebelLaunchConfigDecorator(IRebelLaunchConfig underlying) {
    this.underlying = underlying;
  }

  @Override
  public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
    return underlying.getArgStore(config, workingCopy);
  }

  @Override
  public boolean isEnabled(ILaunchConfiguration launchable) {
    return underlying.isEnabled(launchable);
  }

  @Override
  public void setEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    // No save happens here; whether the change persists depends on the wrapped setEnabled, for
    // example ServerBasedRebelLaunchConfig, which saves the server working copy itself.
    underlying.setEnabled(workingCopy, enable);
  }

  @Override
  public void addProperty(ILaunchConfigurationWorkingCopy workingCopy, String name, String value) throws CoreException {
    // Intentionally Blank
  }

  @Override
  public void removeProperty(ILaunchConfigurationWorkingCopy workingCopy, String name) throws CoreException {
    // Intentionally Blank
  }

  @Override
  public String getProperty(ILaunchConfiguration launchable, String name) throws CoreException {
    // Intentionally Blank
    return null;
  }
}
