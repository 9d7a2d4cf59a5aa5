/*
 * Binds one IServer to an IRebelServer adaptor through the generic launchable base and supplies
 * the working-copy steps. getWorkingCopy reuses the inherited launchable when it already is a
 * working copy and otherwise creates one, and saveWorkingCopy saves with force set and no progress
 * monitor.
 */
package com.talnolio.eclipse.launcher.wtp.server;

import com.talnolio.eclipse.launcher.launchable.BoundRebelLaunchable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;

public class BoundRebelServer extends BoundRebelLaunchable<IServer, IServerWorkingCopy> {

  public BoundRebelServer(IServer server, IRebelServer adaptor) {
    super(server, adaptor);
  }

  @Override
  public IServerWorkingCopy getWorkingCopy() throws CoreException {
    if (launchable instanceof IServerWorkingCopy) {
      return (IServerWorkingCopy)launchable;
    } else {
      return launchable.createWorkingCopy();
    }
  }

  @Override
  public IServer saveWorkingCopy(IServerWorkingCopy workingCopy) throws CoreException {
    return workingCopy.save(true, null);
  }

  public static interface PublishingUpdateListener {
    public void onPublishingUpdate(String text);
  }
}
