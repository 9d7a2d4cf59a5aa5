package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.sdk.modules.BaseModuleStub;
import com.talnolio.xrebel.modules.ClassResourceSource;

public class ServletModuleStub extends BaseModuleStub<RequestIntegrationModule> {

  public ServletModuleStub(RequestIntegrationModule parent) {
    super(parent, "com/talnolio/xrebel/modules/xr-servlet-dependent.jar", "com.talnolio.xrebel.sdk.servlet.ServletPlugin");
  }

  @Override
  public boolean shouldActivateIn(ClassLoader loader, ClassResourceSource source) {
    // The dependent jar is only activated where the loader itself carries the servlet API's input
    // stream class (javax or jakarta).
    return source.hasResource("javax.servlet.ServletInputStream")
        || source.hasResource("jakarta.servlet.ServletInputStream");
  }
}
