/*
 * Wires the request-integration plugin: the constructor tags the module with the
 * REQUEST_INTEGRATION plugin type, and configure registers core modules and maps the request SDK
 * interfaces to their implementations.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.reqint.info.RequestInfoManagerImpl;
import com.talnolio.xrebel.reqint.mappings.MappingDiscoveryModule;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.request.RequestListener;

public class RequestIntegrationPlugin extends XRebelPluginModule {

  public RequestIntegrationPlugin() {
    super(XRebelPluginType.REQUEST_INTEGRATION);
  }

  @Override
  protected void configure() {
    // Three core modules are registered for this plugin, each with its own bindToCoreModule call;
    // the request mapping discoverers ride on request integration.
    bindToCoreModule(RequestIntegrationModule.class);
    bindToCoreModule(XrServletCoreModule.class);
    bindToCoreModule(MappingDiscoveryModule.class);
    // RequestInfoManagerImpl fills two roles here: it is the RequestInfoManager and also one entry
    // in the RequestListener set binding.
    bind(RequestInfoManager.class).to(RequestInfoManagerImpl.class);
    bindingSetOf(RequestListener.class).addBinding().to(RequestInfoManagerImpl.class);
    bind(RequestIntegration.class).to(RequestIntegrationImpl.class);
    // The factory is bound with no target class.
    bind(RequestIntegrationFactory.class);
  }
}
