/*
 * Declares the injector bindings for request integration: two core modules, the request info
 * manager, the RequestIntegration implementation and the factory.
 */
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
    bindCoreModule().to(RequestIntegrationModule.class);
    bindCoreModule().to(XrServletCoreModule.class);

    bind(RequestInfoManager.class).to(RequestInfoManagerImpl.class);
    // RequestInfoManagerImpl also joins the RequestListener set that RequestIntegrationImpl
    // notifies, so it receives the request lifecycle events.
    bindingSetOf(RequestListener.class).addBinding().to(RequestInfoManagerImpl.class);

    bind(RequestIntegration.class).to(RequestIntegrationImpl.class);
    bind(RequestIntegrationFactory.class);
  }
}
