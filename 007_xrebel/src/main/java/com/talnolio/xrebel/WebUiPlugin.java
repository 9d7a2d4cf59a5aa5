/*
 * Guice setup for the web UI plugin. configure binds the request bundle, converters, renderers and
 * injection policy, and points the finished-request collector and the core post-init hook at the
 * XRebelRequestBundle binding. It also fills set bindings with lazy initializers, IO query
 * converters and API endpoints. A provider method picks the InjectionSetup from configuration.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.bundled.com.google.inject.Provides;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import com.talnolio.xrebel.sdk.io.IOQueryStackTraceMassager;
import com.talnolio.xrebel.modules.LazyInitializable;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;
import com.talnolio.xrebel.sdk.protocol.internal.InternalRequestDataWire;
import com.talnolio.xrebel.sdk.request.InjectionSetup;
import com.talnolio.xrebel.sdk.request.InternalRequestHandler;
import com.talnolio.xrebel.sdk.request.NopInjectionSetup;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;
import com.talnolio.xrebel.sdk.toprotocol.RequestConverter;
import com.talnolio.xrebel.traces.TraceFilter;
import com.talnolio.xrebel.traces.TraceResultProvider;

public class WebUiPlugin extends XRebelPlugin {

  public WebUiPlugin() {
    super(XRebelPluginType.WEBUI);
  }

  @Override
  protected void configure() {
    bind(XRebelRequestBundle.class);
    // Linked bindings send both the collector and the post-init hook to whatever the
    // XRebelRequestBundle binding yields.
    bind(FinishedRequestCollector.class).to(XRebelRequestBundle.class);
    bindCoreModulePostInit().to(XRebelRequestBundle.class);

    // Untargeted bindings register concrete classes for Guice to construct; the scope comes from
    // each class's own annotations.
    bind(RequestFinisher.class);
    bind(ResourceLocator.class);
    bind(IndexPageRenderer.class);
    bind(ApiDispatcher.class);
    bind(MulticastHandler.class);
    bind(LogEntryProtocolConverter.class);
    bind(IOQueryProtocolConverter.class);
    bind(IOQueryStackTraceMassager.class);
    bind(TraceFilter.class).to(TraceResultProvider.class);
    bind(RequestDataConverter.class);
    bind(StackNodeConverter.class);
    bind(HttpIOQueryConverter2.class);
    bind(RequestDataConverter2.class);
    // The anonymous Key subclass keeps the generic argument, so
    // RequestConverter<InternalRequestDataWire> resolves to RequestDataConverter2; a plain class
    // literal cannot express that type.
    bind(new Key<RequestConverter<InternalRequestDataWire>>() {}).to(RequestDataConverter2.class);
    bind(ThrowableDataConverter.class);
    bind(RequestTraceConverter.class);
    bind(InjectionPolicy.class);
    bind(InjectionPageRenderer.class);

    bind(XRebelUIListener.class);
    bind(InternalRequestHandler.class).to(UsageRequestRouter.class);
    bind(BackendUrlProvider.class);

    // Each addBinding call adds one member to the set bound for that type, and consumers receive
    // the whole set.
    bindingSetOf(LazyInitializable.class).addBinding().to(XRebelUIListener.class);

    // The five IO query converters join one set.
    bindingSetOf(AbstractIOQueryConverter.class).addBinding().to(BasicIOQueryConverter.class);
    bindingSetOf(AbstractIOQueryConverter.class).addBinding().to(DBIOQueryConverter.class);
    bindingSetOf(AbstractIOQueryConverter.class).addBinding().to(HttpIOQueryConverter.class);
    bindingSetOf(AbstractIOQueryConverter.class).addBinding().to(SqlDBIOQueryConverter.class);
    bindingSetOf(AbstractIOQueryConverter.class).addBinding().to(DynamoDBIOQueryConverter.class);

    // The six API endpoints join one set.
    bindingSetOf(ApiEndpoint.class).addBinding().to(RequestListRoute.class);
    bindingSetOf(ApiEndpoint.class).addBinding().to(RequestDetailsRoute.class);
    bindingSetOf(ApiEndpoint.class).addBinding().to(InternalUpdatesRoute.class);
    bindingSetOf(ApiEndpoint.class).addBinding().to(SettingsRoute.class);
    bindingSetOf(ApiEndpoint.class).addBinding().to(LicenseRoute.class);
    bindingSetOf(ApiEndpoint.class).addBinding().to(FeedbackRoute.class);
  }

  @Provides @Singleton
  InjectionSetup createInjectionSetup(RebelConfiguration cfg,
      XRebelRequestBundle xRebelRequestBundle,
      RequestInfoManager requestInfoManager,
      InjectionPageRenderer pageRenderer,
      InjectionPolicy policy) {
    if (cfg.injectionEnabled) {
      return new BookmarkInjectionSetup(requestInfoManager, xRebelRequestBundle, cfg, pageRenderer, policy);
    } else {
      // When injection is disabled, a NopInjectionSetup is supplied instead.
      return new NopInjectionSetup();
    }
  }
}
