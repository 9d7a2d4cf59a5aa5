/*
 * Decides which call trace trees get top-method reporting and hands each chosen tree to a
 * background reporter. Callers check shouldSample first, then call submit for the trees it
 * selects.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.reporting.EventReporter;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.Random;

/**
 * Samples call trace trees and, for the sampled ones, asynchronously reports the most
 * frequently invoked methods as events.
 */
@Singleton
public class TopMethodModule {

    private final XRebelExecutorService executor;

    private final EventReporter eventReporter;

    private final TracesConfiguration configuration;

    private Random random = new Random();

    @Inject
    public TopMethodModule(@Named("default") XRebelExecutorService executor, EventReporter eventReporter, TracesConfiguration configuration) {
        this.executor = executor;
        this.eventReporter = eventReporter;
        this.configuration = configuration;
    }

    public boolean shouldSample() {
        // Always false when countMethods is off; otherwise nextFloat in [0,1) is scaled to 0–100,
        // so a setting of 5 gives true about 5% of the time.
        return configuration.countMethods && random.nextFloat() * 100 < configuration.topSamplingPercent;
    }

    public void submit(CallTraceTree tree) {
        // The reporter runs on the default executor's thread rather than the caller's, and the
        // tree is shared with it from this point on.
        executor.getExecutor().execute(new TopMethodsReporter(configuration, eventReporter, tree));
    }
}
