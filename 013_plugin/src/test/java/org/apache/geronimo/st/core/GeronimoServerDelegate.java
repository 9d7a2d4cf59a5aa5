package org.apache.geronimo.st.core;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.ServerDelegate;

/**
 * Test server delegate under one of the names the launcher looks up for Geronimo servers: it keeps the VM arguments
 * in a server attribute.
 */
public class GeronimoServerDelegate extends ServerDelegate {

  /**
   * This gives null until setVMArgs has stored a value.
   */
  public String getVMArgs() {
    return getAttribute("test.vmArgs", (String) null);
  }

  /**
   * The value is stored under the same attribute getVMArgs reads, so what is set is what is read
   * back.
   */
  public void setVMArgs(String args) {
    setAttribute("test.vmArgs", args);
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
