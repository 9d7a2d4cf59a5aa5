/*
 * Declares the injection bindings of the traces plugin. TracesModule is its core module. It also
 * binds the configuration, TraceLog and the listeners for I/O queries and request contexts. An
 * optional StackProvider is bound, and the nested provider class picks its type from the
 * configuration.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.MethodInfoSource;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Provider;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.IOQueryStackTraceMassager;
import com.talnolio.xrebel.sdk.stacktrace.StackProvider;
import com.talnolio.xrebel.traces.CallTraceNodeProvider;
import com.talnolio.xrebel.traces.IOQueryTraceListener;
import com.talnolio.xrebel.traces.MethodInfoProvider;
import com.talnolio.xrebel.traces.RequestTraceListener;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.traces.stack.ThreadStackProvider;
import com.talnolio.xrebel.traces.stack.TraceLogStackProvider;

public class TracesPlugin extends XRebelPlugin {

	public TracesPlugin() {
		super(XRebelPluginType.TRACES);
	}

	@Override
	protected void configure() {
		this.bindCoreModule().to(TracesModule.class);
		this.bind(TracesConfiguration.class);
		this.bind(TraceLog.class);
		this.bind(CallTraceNodeProvider.class);
		this.bind(IOQueryListener.class).to(IOQueryTraceListener.class);
		this.bind(MethodInfoSource.class).to(MethodInfoProvider.class);
		// Adds to the set of RequestContextListener bindings instead of replacing it, so other
		// listeners can sit beside this one.
		this.bindingSetOf(RequestContextListener.class).addBinding().to(RequestTraceListener.class);
		// Singleton scope means get() runs once, so the configuration read at that time fixes
		// which provider is used.
		this.bindOptional(StackProvider.class).toProvider(StackProviderProvider.class).in(Singleton.class);
	}

	public static class StackProviderProvider implements Provider<StackProvider> {
		private final TracesConfiguration tracesConfig;
		private final IOQueryStackTraceMassager massager;

		@Inject
		public StackProviderProvider(TracesConfiguration tracesConfig, IOQueryStackTraceMassager massager) {
			this.tracesConfig = tracesConfig;
			this.massager = massager;
		}

		@Override
		public StackProvider get() {
			// When treeStack is true, stacks come from the trace log, otherwise from the thread;
			// both get the same massager.
			return this.tracesConfig.treeStack
					? new TraceLogStackProvider(this.massager)
					: new ThreadStackProvider(this.massager);
		}
	}
}
