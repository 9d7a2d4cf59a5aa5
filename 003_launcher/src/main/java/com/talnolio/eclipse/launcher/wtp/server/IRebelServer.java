package com.talnolio.eclipse.launcher.wtp.server;

import com.talnolio.eclipse.launcher.launchable.IRebelLaunchable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.store.IArgStore;

/**
 * Reads and writes JRebel settings on a WTP server, keyed by the server and, for edits, its
 * working copy.
 */
public interface IRebelServer extends IRebelLaunchable<IServer, IServerWorkingCopy> {
  /**
   * Returns a {@link IArgStore} for the given server.
   * 
   * <p>The store may or may not need to be saved.
   */
  public IArgStore getArgStore(IServer server, IServerWorkingCopy workingCopy) throws CoreException;
}
