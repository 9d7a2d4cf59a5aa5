/*
 * Guice module for the WEBUI plugin type that wires the web UI: request collection, route
 * handlers, protocol converters and many optional slots that other modules may fill. configure
 * registers the core bindings, then the request handlers, then the response writers. Two provider
 * methods choose the request bundle and the injection setup from configuration when they are first
 * needed. Each OptionalBinder declares a binding that injects as absent unless another module sets
 * it, except where a default is given here.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Provides;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.TypeLiteral;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.ConfigContributor;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.OnlineRegistrationClient;
import com.talnolio.xrebel.logbook.LogBookCollector;
import com.talnolio.xrebel.logging.sdk.ThrowableStackTraceProvider;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.remote.RemoteEventService;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.reporting.StatisticsCache;
import com.talnolio.xrebel.reporting.StatisticsProvider;
import com.talnolio.xrebel.reporting.UiEventStatistics;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.NoOpRequestBundle;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundleImpl;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sdk.io.jms.JmsContext;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.request.InjectionSetup;
import com.talnolio.xrebel.sdk.request.InternalRequestHandler;
import com.talnolio.xrebel.sdk.request.NopInjectionSetup;
import com.talnolio.xrebel.sdk.toprotocol.RequestConverter;
import com.talnolio.xrebel.session.SessionManager;
import com.talnolio.xrebel.stats.BookmarkTracker;
import com.talnolio.xrebel.stats.ContextRecorder;
import com.talnolio.xrebel.stats.ExceptionsReporting;
import com.talnolio.xrebel.stats.RequestListener2;
import com.talnolio.xrebel.stats.StatsFlusher;
import com.talnolio.xrebel.traces.StackNodeFilterProvider;
import com.talnolio.xrebel.traces.TraceFilterFactory;
import com.talnolio.xrebel.traces.TracesConfiguration;

public class WebUiModule extends XRebelPluginModule {

  public WebUiModule() {
    super(XRebelPluginType.WEBUI);
  }

  @Override
  protected void configure() {
    // FinishedRequestCollector and the core post-init hook both resolve to XRebelRequestBundle,
    // which provideRequestBundle creates as a singleton, so both get the same instance.
    bind(FinishedRequestCollector.class).to(XRebelRequestBundle.class);
    bindCoreModulePostInit().to(XRebelRequestBundle.class);
    bind(RequestFinisher.class);
    bind(ResourceLocator.class);
    bind(IndexPageRenderer.class);
    bind(ReportArchiver.class);
    emptyOptional(SessionManager.class);
    bind(TraceFilterFactory.class).to(StackNodeFilterProvider.class);
    bind(LogBookCollector.class);
    bind(XRebelUIListener.class);
    bind(OnlineRegistrationClient.class);

    bind(BackendUrlProvider.class);
    emptyOptional(com.talnolio.xrebel.customprofiling.EntryPointNameResolver.class);

    bindingSetOf(ConfigContributor.class);

    // With no default, injecting Optional of this type yields absent unless another module binds
    // it.
    OptionalBinder.newOptionalBinder(binder(), ExceptionsReporting.class);
    OptionalBinder.newOptionalBinder(binder(), ContextRecorder.class);
    OptionalBinder.newOptionalBinder(binder(), BookmarkTracker.class);
    OptionalBinder.newOptionalBinder(binder(), RequestListener2.class);
    OptionalBinder.newOptionalBinder(binder(), StatsFlusher.class);
    OptionalBinder.newOptionalBinder(binder(), StatisticsProvider.class);
    OptionalBinder.newOptionalBinder(binder(), StatisticsCache.class);
    bind(UiEventStatistics.class);
    // The default ThrowableCollector is one instance created while this module configures and
    // shared by every injection; another module can replace it with an actual binding.
    OptionalBinder.newOptionalBinder(binder(), ThrowableCollector.class).setDefault().toInstance(new ThrowableCollector());
    OptionalBinder.newOptionalBinder(binder(), com.talnolio.xrebel.async.AsyncRequestHandler.class);

    OptionalBinder.newOptionalBinder(binder(), RemoteEventService.class);
    OptionalBinder.newOptionalBinder(binder(), RemoteEventServiceClient.class);

    // ExceptionRegistry serves as the stack trace provider unless another module sets an actual
    // binding.
    OptionalBinder.newOptionalBinder(binder(), ThrowableStackTraceProvider.class).setDefault().to(com.talnolio.xrebel.exceptions.sdk.ExceptionRegistry.class);

    OptionalBinder.newOptionalBinder(binder(), WebServiceCallListener.class);
    OptionalBinder.newOptionalBinder(binder(), JmsContext.class);

    OptionalBinder.newOptionalBinder(binder(), TracesConfiguration.class);

    bindRequestHandlers();
    bindResponseWriters();
  }

  private void bindRequestHandlers() {
    bind(ApiDispatcher.class);
    bind(ResourceHandler.class);
    // Incoming web UI requests are dispatched through UsageRequestRouter.
    bind(InternalRequestHandler.class).to(UsageRequestRouter.class);

    // Each call adds one more RouteHandler implementation to the set, seven in this method.
    bindingSetOf(RouteHandler.class).addBinding().to(UpdatesRoute.class);
    bindingSetOf(RouteHandler.class).addBinding().to(SessionHandler.class);
    bindingSetOf(RouteHandler.class).addBinding().to(SettingsHandler.class);
    bindingSetOf(RouteHandler.class).addBinding().to(SharesHandler.class);
    bindingSetOf(RouteHandler.class).addBinding().to(VersionRoute.class);
    bindingSetOf(RouteHandler.class).addBinding().to(StatisticsRoute.class);
    bindingSetOf(RouteHandler.class).addBinding().to(SupportRoute.class);
  }

  private void bindResponseWriters() {
    bind(EntryPointFactory.class);
    // A TypeLiteral is needed because the generic type RequestConverter<RequestDataWire> has no
    // class literal under erasure; the anonymous subclass keeps the type argument.
    bind(new TypeLiteral<RequestConverter<RequestDataWire>>() {}).to(RequestDataConverter.class);
    bind(RequestDataConverter.class);
    bind(StackNodeConverter.class);
    bind(IoStackConverter.class);
    OptionalBinder.newOptionalBinder(binder(), ThrowableDataConverter.class);
    bind(ThrowableDataConverter.class);
    bind(LogEntryConverter.class);
    bind(IOProtocolConverter.class);

    // Registers twelve IOQueryConverter implementations into one set.
    bindingSetOf(IOQueryConverter.class).addBinding().to(CassandraIOConverter.class);
    bindingSetOf(IOQueryConverter.class).addBinding().to(CouchbaseIOConverter.class);
    bindingSetOf(IOQueryConverter.class).addBinding().to(DynamoDBIOConverter.class);
    bindingSetOf(IOQueryConverter.class).addBinding().to(HttpIOConverter.class);
    bindingSetOf(IOQueryConverter.class).addBinding().to(JmsIOConverter.class);
    bindingSetOf(IOQueryConverter.class).addBinding().to(MongoDBIOConverter.class);
    bindingSetOf(IOQueryConverter.class).addBinding().to(MongoDB3IOConverter.class);
    bindingSetOf(IOQueryConverter.class).addBinding().to(OrmIOConverter.class);
    bindingSetOf(IOQueryConverter.class).addBinding().to(RabbitMQIOConverter.class);
    bindingSetOf(IOQueryConverter.class).addBinding().to(RedisIOEventConverter.class);
    bindingSetOf(IOQueryConverter.class).addBinding().to(RmiIOEventConverter.class);
    bindingSetOf(IOQueryConverter.class).addBinding().to(SqlDBIOEventConverter.class);

    // Async task converters
    bind(AsyncTaskConverterRegistry.class);
    // CompletableFutureTaskConverter is the only AsyncTaskConverter added here.
    bindingSetOf(AsyncTaskConverter.class).addBinding().to(CompletableFutureTaskConverter.class);
  }


  /**
   * As a singleton provider, the choice is fixed when the bundle is first needed. Example:
   * requestHistorySize -1 gives NoOpRequestBundle, while 0 gives XRebelRequestBundleImpl; both
   * receive the optional remote event service.
   */
  @Provides
  @Singleton
  XRebelRequestBundle provideRequestBundle(RebelConfiguration cfg, @Named("default") XRebelExecutorService defaultExecutor, Optional<RemoteEventService> remoteEventService) {
    // a negative value disables request collection
    if (cfg.requestHistorySize < 0) {
      return new NoOpRequestBundle(remoteEventService);
    } else {
      return new XRebelRequestBundleImpl(cfg, defaultExecutor, remoteEventService);
    }
  }

  /**
   * injectionEnabled is read once, since the result is a singleton; BookmarkInjection gets the
   * same XRebelRequestBundle singleton that the collector bindings use.
   */
  @Provides
  @Singleton
  InjectionSetup provideInjectionSetup(RebelConfiguration configuration, XRebelRequestBundle requestBundle, RequestInfoManager requestInfoManager, InjectionHelper injectionHelper, InjectionFilter injectionFilter) {
    if (configuration.injectionEnabled) {
      return new BookmarkInjection(requestInfoManager, requestBundle, configuration, injectionHelper, injectionFilter);
    } else {
      return new NopInjectionSetup();
    }
  }

}
