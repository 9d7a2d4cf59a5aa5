/*
 * Plugin for remote events whose configure binds the service, interceptor and client interfaces,
 * plus the core module, RemoteEventServiceUtils and RemoteIOQueryEventConverter.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.RemoteIOQueryEventConverter;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallInterceptor;
import com.talnolio.xrebel.sdk.remote.RemoteEventServiceUtils;

public class RemoteEventsPlugin extends XRebelPlugin {

  public RemoteEventsPlugin() {
    super(XRebelPluginType.REMOTE_EVENTS);
  }

  @Override
  protected void configure() {
    bindCoreModule().to(RemoteCoreModule.class);
    // Each interface here maps to one implementation from this package.
    bind(RemoteEventService.class).to(RemoteEventServiceImpl.class);
    bind(WebServiceCallInterceptor.class).to(RemoteEventInterceptor.class);
    bind(RemoteEventServiceClient.class).to(DefaultRemoteEventServiceClient.class);
    bind(RemoteEventServiceUtils.class);
    bind(RemoteIOQueryEventConverter.class);
  }
}
