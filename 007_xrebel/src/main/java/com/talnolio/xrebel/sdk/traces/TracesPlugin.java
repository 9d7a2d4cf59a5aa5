/*
 * Registers the dependency-injection bindings for the traces plugin. It attaches TracesModule to
 * the core module, binds the traces configuration, TraceLog and CurrentTraceNodes, and routes IO
 * query listening and method-info lookup to trace-specific implementations. It also adds a trace
 * request-context listener to the set of request-context listeners. The optional stack provider is
 * produced by StackProviderProvider from the traces configuration.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.MethodInfoProvider;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Provider;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.IOQueryStackTraceMassager;
import com.talnolio.xrebel.sdk.stacktrace.StackProvider;
import com.talnolio.xrebel.traces.CurrentTraceNodes;
import com.talnolio.xrebel.traces.IOQueryTraceListener;
import com.talnolio.xrebel.traces.RootMethodInfoSource;
import com.talnolio.xrebel.traces.TraceRequestContextListener;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.traces.stack.CurrentStackProvider;
import com.talnolio.xrebel.traces.stack.TraceLogStackProvider;

public class TracesPlugin extends XRebelPluginModule {

	public TracesPlugin() {
		super(XRebelPluginType.TRACES);
	}

	@Override
	protected void configure() {
		bindToCoreModule(TracesModule.class);

		bind(TracesConfiguration.class);

		bind(TraceLog.class);

		bind(CurrentTraceNodes.class);

		bind(IOQueryListener.class).to(IOQueryTraceListener.class);

		bind(MethodInfoProvider.class).to(RootMethodInfoSource.class);

		bindingSetOf(RequestContextListener.class).addBinding().to(TraceRequestContextListener.class);

		// The Singleton scope means the provider's choice is made once and then reused for every
		// injection of the optional StackProvider.
		bindOptional(StackProvider.class).toProvider(StackProviderProvider.class).in(Singleton.class);
	}

	/**
	 * Chooses the stack provider implementation from the traces configuration; both choices get
	 * the same injected IOQueryStackTraceMassager.
	 */
	public static class StackProviderProvider implements Provider<StackProvider> {

		final private TracesConfiguration tracesConfig;

		final private IOQueryStackTraceMassager massager;

		@Inject
		public StackProviderProvider(TracesConfiguration tracesConfig,
				IOQueryStackTraceMassager massager) {
			this.tracesConfig = tracesConfig;
			this.massager = massager;
		}

		@Override
		public StackProvider get() {
			// When traceLogStackEnabled is true, stacks come from TraceLogStackProvider, otherwise
			// from CurrentStackProvider; because of the singleton scope above, only the first
			// result is kept.
			return tracesConfig.traceLogStackEnabled ? new TraceLogStackProvider(massager) :
					new CurrentStackProvider(massager);
		}

	}

}
