package com.talnolio.xrebel.plugin.it;

import com.ibm.ws.ast.st.common.core.internal.AbstractWASServer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;

/** Server delegate of the test WebSphere server type: install path, profile and server name from attributes. */
public class TestWASServer extends AbstractWASServer {

  /**
   * The three getters read the attributes that Servers.create sets; an attribute that was never
   * set gives null.
   */
  @Override
  public String getWebSphereInstallPath() {
    return getAttribute("test.installPath", (String) null);
  }

  @Override
  public String getProfileName() {
    return getAttribute("test.profileName", (String) null);
  }

  @Override
  public String getBaseServerName() {
    return getAttribute("test.serverName", (String) null);
  }

  /**
   * The module methods behave as in TestServer: every change is accepted and no modules are
   * reported.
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

  @Override
  public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) {
  }
}
