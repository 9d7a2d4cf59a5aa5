/*
 * Decides whether to count top methods for a request and runs the counting report off the calling
 * thread, on the executor's pool, through a TopMethodReporter.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.Random;

public class TopMethodModule {
  private final Reporting reporting;
  private final TracesConfiguration configuration;

  private Random random = new Random();

  public TopMethodModule(Reporting reporting, TracesConfiguration configuration) {
    this.reporting = reporting;
    this.configuration = configuration;
  }

  public boolean shouldSample() {
    // nextFloat()*100 falls in [0, 100), so a topSamplingPercent of 10 returns true for about one
    // call in ten. This always returns false when countMethods is off.
    return configuration.countMethods && random.nextFloat() * 100 < configuration.topSamplingPercent;
  }

  public void reportAsync(CallTraceTree tree, XRebelExecutorService executor) {
    executor.getExecutor().execute(new TopMethodReporter(configuration, reporting, tree));
  }
}
