/*
 * Summarizes a Quartz job by its class and aggregates it as that class's "execute" method.
 */
package com.talnolio.xhub.protocol.summaries;

import com.talnolio.xhub.protocol.aggregation.Aggregation;
import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.xrprotocol.EventType;

public class QuartzSummary extends EventSummary {
  public final String jobClass;

  public QuartzSummary(String jobClass) {
    this(jobClass, null);
  }

  public QuartzSummary(String jobClass, EventMapping mapping) {
    super(EventType.quartz, mapping);
    this.jobClass = jobClass;
  }

  private QuartzSummary() {
    super(null);
    this.jobClass = null;
  }

  @Override
  public Aggregation toAggregation() {
    // An anonymous job class such as "Jobs$1" becomes "Jobs$λ"; the interface class is always
    // null.
    return LambdaAggregator.makeMethodAggregation(jobClass, "execute", null);
  }
}
