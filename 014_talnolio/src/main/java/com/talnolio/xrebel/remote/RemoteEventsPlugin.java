/*
 * Registers the remote-event plugin's dependency bindings with the injector, under the
 * REMOTE_EVENTS plugin type set in the constructor.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.RemoteUpdateFetcher;
import com.talnolio.xrebel.RemoteWebServiceListener;
import com.talnolio.xrebel.RemoteEventServiceClientImpl;
import com.talnolio.xrebel.RemoteStatisticsReporter;
import com.talnolio.xrebel.RemoteEventRegistry;
import com.talnolio.xrebel.sdk.remote.RemoteEventServiceUtils;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;

public class RemoteEventsPlugin extends XRebelPluginModule {

  public RemoteEventsPlugin() {
    super(XRebelPluginType.REMOTE_EVENTS);
  }

  /**
   * Each interface bound with to() is injected as the named implementation; the three untargeted
   * binds make those concrete classes injectable by their own type.
   */
  @Override
  protected void configure() {
    bind(RemoteEventService.class).to(RemoteEventRegistry.class);
    bind(RemoteEventServiceClient.class).to(RemoteEventServiceClientImpl.class);
    bind(WebServiceCallListener.class).to(RemoteWebServiceListener.class);
    bind(RemoteEventServiceUtils.class);
    bind(RemoteStatisticsReporter.class);
    bind(RemoteUpdateFetcher.class);
  }

}
