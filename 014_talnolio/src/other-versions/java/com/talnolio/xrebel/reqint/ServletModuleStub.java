/*
 * Registers a module stub that loads a bundled servlet-dependent jar and plugin class. It
 * activates only where the class source offers either the javax or the jakarta ServletInputStream
 * class.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.modules.ClassResourceSource;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;

public class ServletModuleStub extends BaseModuleStub<RequestIntegrationModule> {

  public ServletModuleStub(RequestIntegrationModule module) {
    super(module, "com/talnolio/xrebel/modules/xr-servlet-dependent.jar", "com.talnolio.xrebel.sdk.servlet.ServletPlugin");
  }

  @Override
  public boolean shouldActivateIn(ClassLoader loader, ClassResourceSource source) {
    return source.hasClass("javax.servlet.ServletInputStream") || source.hasClass("jakarta.servlet.ServletInputStream");
  }
}
