/*
 * Abstract base for server adaptors that keep their settings as JVM arguments in a persistent
 * argument store, which subclasses supply through getArgStore. isEnabled asks the agent to inspect
 * the store of the saved server. setEnabled applies the agent's argument additions or removals to
 * the store built for the working copy's original server. Property calls are no-ops.
 */
package com.talnolio.eclipse.launcher.wtp.server;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.plugin.Agent;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.IPersistentArgStore;

public abstract class RebelServer implements IRebelServer {
	private static final Logger log = LoggerFactory.getInstance(RebelServer.class);

	protected final Agent agent;

	public RebelServer(Agent agent) {
		this.agent = agent;
	}

	@Override
	public boolean isEnabled(IServer server) {
		try {
			// Passing null as the working copy reads the store of the server as saved; a
			// CoreException is logged and treated as disabled.
			return agent.isEnabledIn(getArgStore(server, null));
		} catch (CoreException e) {
			log.error(e);
		}
		return false;
	}

	@Override
	public void setEnabled(IServerWorkingCopy workingCopy, boolean enable) throws CoreException {
		IServer server = workingCopy.getOriginal();
		IPersistentArgStore aStore = getArgStore(server, workingCopy);
		ArgChanges changes = null;
		if (enable) {
			changes = agent.getJVMArgAdditions();
		} else {
			changes = agent.getJVMArgRemovals();
		}

		// No save happens here; callers such as ServerBasedRebelLaunchConfig.setEnabled save the
		// server working copy afterwards.
		aStore.apply(changes);
   }

	@Override
	public abstract IPersistentArgStore getArgStore(IServer server, IServerWorkingCopy workingCopy) throws CoreException;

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

}
