package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.reqint.info.RequestInfoManagerImpl;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.request.RequestListener;

public class RequestIntegrationPlugin extends XRebelPlugin {

  public RequestIntegrationPlugin() {
    super(XRebelPluginType.REQUEST_INTEGRATION);
  }

  @Override
  protected void configure() {
    // Two core modules are registered for this plugin, each with its own bindCoreModule call.
    bindCoreModule().to(RequestIntegrationModule.class);
    bindCoreModule().to(XrServletCoreModule.class);
    bind(RequestInfoManager.class).to(RequestInfoManagerImpl.class);
    // RequestInfoManagerImpl is bound both as the RequestInfoManager and as a member of the
    // RequestListener set, so request events reach the same manager that serves request info.
    bindingSetOf(RequestListener.class).build().to(RequestInfoManagerImpl.class);
    bind(RequestIntegration.class).to(RequestIntegrationImpl.class);
    // Bound to itself with no implementation, so the injector builds RequestIntegrationFactory
    // directly.
    bind(RequestIntegrationFactory.class);
  }
}
