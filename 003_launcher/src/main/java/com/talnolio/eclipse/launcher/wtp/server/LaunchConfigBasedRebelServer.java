/*
 * Implements the server adaptor by delegating to an IRebelLaunchConfig, after resolving each
 * IServer to its launch configuration. Reads go to the configuration fetched from the server.
 * setEnabled edits a configuration working copy and saves it at once, so the change persists
 * without the server working copy being saved. Property calls are no-ops.
 */
package com.talnolio.eclipse.launcher.wtp.server;

import com.talnolio.eclipse.launcher.launchconfig.IRebelLaunchConfig;
import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.store.ITransientArgStore;

/**
 * Exposes a server's JRebel settings through the launch configuration behind the server.
 */
public class LaunchConfigBasedRebelServer implements IRebelServer {
    private static final Logger log = LoggerFactory.getInstance(LaunchConfigBasedRebelServer.class);

    public final IRebelLaunchConfig underlying;

    public LaunchConfigBasedRebelServer(IRebelLaunchConfig underlying) {
        this.underlying = underlying;
    }

    @Override
    public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(IServer server, IServerWorkingCopy workingCopy) throws CoreException {
        log.info("LaunchConfigBasedRebelServer.getArgStore. server: " + server + " workingCopy: " + workingCopy);
        // The workingCopy argument is only logged; the store is built from the server's launch
        // configuration, with a null configuration working copy.
        return underlying.getArgStore(getLaunchConfig(server), null);
    }

    @Override
    public boolean isEnabled(IServer server) {
        // A CoreException while resolving or reading the configuration is logged and reported as
        // disabled.
        try {
            return underlying.isEnabled(getLaunchConfig(server));
        } catch (CoreException e) {
            log.error(e);
        }
        return false;
    }

    @Override
    public void setEnabled(IServerWorkingCopy workingCopy, boolean enable) throws CoreException {
        ILaunchConfigurationWorkingCopy wc = getLaunchConfigWorkingCopy(workingCopy);
        underlying.setEnabled(wc, enable);
        // The configuration working copy is created locally, so without doSave the change it holds
        // would not reach the stored launch configuration.
        wc.doSave();
    }

    @Override
    public void addProperty(IServerWorkingCopy workingCopy, String name, String value) throws CoreException {
        // Intentionally Blank
    }

    @Override
    public void removeProperty(IServerWorkingCopy workingCopy, String name) throws CoreException {
        // Intentionally Blank
    }

    @Override
    public String getProperty(IServer launchable, String name) throws CoreException {
        // Intentionally Blank
        return null;
    }

    private ILaunchConfiguration getLaunchConfig(IServer server) throws CoreException {
        // TODO validate when 'true' and when 'false'
        return server.getLaunchConfiguration(true, null);
    }

    private ILaunchConfigurationWorkingCopy getLaunchConfigWorkingCopy(IServerWorkingCopy workingCopy) throws CoreException {
        // Accepts either a working copy that is itself an IServer or one whose original server is
        // used, so the launch configuration is always taken from a server.
        IServer server = workingCopy instanceof IServer ? (IServer)workingCopy : workingCopy.getOriginal();
        return getLaunchConfig(server).getWorkingCopy();
    }
}
