/*
 * Stand-in for com.ibm.ws.ast.st.common.core.internal.AbstractWASServer of the IBM WebSphere developer tools
 * (not served by any registry): the server delegate of a WebSphere server. Only the members the WebSphere provider
 * calls; a WebSphere server type supplies them.
 */
package com.ibm.ws.ast.st.common.core.internal;

import org.eclipse.wst.server.core.model.ServerDelegate;

public abstract class AbstractWASServer extends ServerDelegate {

  public abstract String getWebSphereInstallPath();

  public abstract String getProfileName();

  public abstract String getBaseServerName();
}
