/*
 * Plugin of type REMOTE_EVENTS: configure binds the remote core module, the event service, the
 * outgoing call interceptor and the event client to their implementations, and registers the
 * remote event utilities and converter as their own classes.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.RemoteEventConverter;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallInterceptor;
import com.talnolio.xrebel.sdk.remote.RemoteEventServiceUtils;

public class RemotePlugin extends XRebelPlugin {

  public RemotePlugin() {
    super(XRebelPluginType.REMOTE_EVENTS);
  }

  @Override protected void configure() {
    bindCoreModule().to(RemoteCoreModule.class);

    bind(RemoteEventService.class).to(RemoteEventServiceImpl.class);

    bind(WebServiceCallInterceptor.class).to(RemoteCallInterceptor.class);

    bind(RemoteEventServiceClient.class).to(RemoteEventServiceClientImpl.class);

    bind(RemoteEventServiceUtils.class);

    bind(RemoteEventConverter.class);
  }
}
