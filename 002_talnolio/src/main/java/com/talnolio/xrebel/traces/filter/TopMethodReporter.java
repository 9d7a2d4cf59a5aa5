/*
 * Reports the most frequently invoked methods of one call tree as "Top methods" events. run skips
 * trees whose root ran for less than the minimum request time. Otherwise selectTopInvocations
 * keeps the counts at or above the scaled threshold, sorts them by descending count and keeps the
 * first topMaxReported. buildTopMethodEvents then resolves each method id through the registry and
 * drops those below the percentage threshold.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.MixpanelEvent;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.traces.MethodInfoRegistry;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TopMethodReporter implements Runnable {

  private static Logger logger = LoggerFactory.getLogger("TopMethods");

  private final long countThreshold;
  private final long minTimeNanos;
  private final Reporting reporting;
  private final CallTraceTree tree;
  private final TracesConfiguration configuration;

  public TopMethodReporter(TracesConfiguration conf, Reporting reporting, CallTraceTree tree) {
    this.reporting = reporting;
    this.tree = tree;
    this.configuration = conf;
    // Stored counts are compared against the configured threshold divided by 2047 in integer
    // arithmetic, so 20470 becomes 10. Reported counts are multiplied back by the same factor.
    this.countThreshold = conf.topCountThreshold / 2047L;
    // topMinRequestTime is in milliseconds and is compared with the root's execution time as
    // nanoseconds.
    this.minTimeNanos = TimeUnit.MILLISECONDS.toNanos(conf.topMinRequestTime);
  }

  public void run() {
    if (tree.root.getExecutionTime() < minTimeNanos) {
      return;
    }
    List<MixpanelEvent> events = buildTopMethodEvents();
    for (MixpanelEvent event : events) {
      reporting.enqueue(event);
    }
  }

  private List<MixpanelEvent> buildTopMethodEvents() {
    List<MethodCount> top = selectTopInvocations();
    if (top.isEmpty()) {
      return Collections.emptyList();
    }
    List<MixpanelEvent> events = new ArrayList<MixpanelEvent>(top.size());
    for (MethodCount count : top) {
      MethodInfo info = MethodInfoRegistry.getInstance().findMethodInfo(count.methodId);
      if (info == null) {
        // Ids with no registered MethodInfo are skipped silently.
        continue;
      }
      // percentage of all invocations, rounded to two decimal places
      double percentage = (double) (count.count * 10000L) / tree.methodInvocationCount / 100.0d;
      logger.trace("TopMethods.percentage=" + percentage + " for " + info);
      if (percentage < configuration.topPercentageThreshold) {
        continue;
      }
      // LinkedHashMap keeps the properties in insertion order.
      Map<String,Object> props = new LinkedHashMap<String,Object>();
      props.put("Method", info.toString());
      props.put("Execution count", count.count * 2047L);
      props.put("Percentage of total", percentage);
      events.add(new MixpanelEvent("Top methods", props));
    }
    return events;
  }

  private List<MethodCount> selectTopInvocations() {
    List<MethodCount> topInvs = new ArrayList<MethodCount>();
    if (tree.methodInvocations != null) {
      for (Map.Entry<Long,AtomicInteger> entry : tree.methodInvocations.entrySet()) {
        int count = entry.getValue().get();
        if (count < countThreshold) {
          continue;
        }
        topInvs.add(new MethodCount(entry.getKey(), count));
      }
    }
    Collections.sort(topInvs);
    List<MethodCount> result = new ArrayList<MethodCount>();
    // topInvs is sorted by descending count, so this keeps the most frequent methods, up to
    // topMaxReported of them.
    for (int i = 0; i < configuration.topMaxReported && i < topInvs.size(); i++) {
      result.add(topInvs.get(i));
    }
    logger.info("TopMethods: " + result);
    return result;
  }

  private static class MethodCount implements Comparable {

    final long methodId;
    final int count;

    MethodCount(long methodId, int count) {
      this.methodId = methodId;
      this.count = count;
    }

    public int compareCount(MethodCount o) {
      // The arguments are reversed compared with natural order, so larger counts sort first.
      return Integer.valueOf(o.count).compareTo(count);
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + count;
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      MethodCount other = (MethodCount) obj;
      if (count != other.count) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("TopMethod [");
      sb.append("methodId=").append(methodId);
      sb.append(", count=").append(count);
      sb.append(']');
      return sb.toString();
    }

    public int compareTo(Object o) {
      return compareCount((MethodCount) o);
    }
  }
}
