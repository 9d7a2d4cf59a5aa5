package com.talnolio.xrebel.plugin.it;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.ServerDelegate;

/** Server delegate of the test server types: a server without modules. */
public class TestServer extends ServerDelegate {

  /**
   * Every module change is accepted and no modules are reported, so the server always stays empty.
   */
  @Override
  public IStatus canModifyModules(IModule[] add, IModule[] remove) {
    return Status.OK_STATUS;
  }

  @Override
  public IModule[] getChildModules(IModule[] module) {
    return new IModule[0];
  }

  @Override
  public IModule[] getRootModules(IModule module) {
    return new IModule[0];
  }

  /**
   * Nothing is stored, in keeping with the server never having modules.
   */
  @Override
  public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) {
  }
}
