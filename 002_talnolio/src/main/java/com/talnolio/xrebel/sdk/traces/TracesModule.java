/*
 * Sets up trace collection. The constructor deletes the stored trace methods file through
 * TraceMethodsCleaner, and initialize adds a TraceCollectingTransformer, built from the traces
 * configuration and tracing filter, to the instrumentation.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.TraceCollectingTransformer;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.traces.TraceMethodsCleaner;
import com.talnolio.xrebel.traces.TracesConfiguration;

@Singleton
public class TracesModule implements CoreModule {

	private final TracesConfiguration tracesConfig;
	private final TracingFilter tracingFilter;

	/**
	 * The blacklist, with the JDBC driver packages, is held by the
	 * TracingFilter (XRebelTracingFilter).
	 */
	@Inject
	public TracesModule(RebelConfiguration conf, TracesConfiguration tracesConfig, TracingFilter tracingFilter){
		this.tracesConfig = tracesConfig;
		this.tracingFilter = tracingFilter;
		// Runs at construction, before initialize adds the transformer.
		TraceMethodsCleaner.deleteMethodsFile(conf);
	}

	@Override
	public void initialize(BoottimeServices svc) {
		// The transformer shares the filter instance injected into this module.
		TraceCollectingTransformer trace = new TraceCollectingTransformer(tracesConfig, tracingFilter);

		svc.getInstrumentation().addTransformer(trace);
	}
}
