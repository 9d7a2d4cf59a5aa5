/*
 * Reports the most often sampled methods of a finished trace as analytics events. run skips traces
 * whose root ran for less than the configured minimum. Otherwise findTopMethods filters the
 * sampled invocation counts by a minimum, sorts them from the highest count down and keeps the
 * first topMethodsCount. buildEvents then resolves each id to its method info, drops methods below
 * the minimum share of all sampled invocations, and run enqueues one event per remaining method.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.MixpanelEvent;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.traces.CallTraceTreeImpl;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reports top executed methods for specific trace.
 */
public class TopMethodsReporter implements Runnable {

  private static Logger logger = LoggerFactory.getLogger("TopMethods");

  private final long minInvocations;
  private final long minDurationNanos;
  private final Reporting reporting;
  private final CallTraceTreeImpl callTree;
  private final TracesConfiguration config;

  public TopMethodsReporter(TracesConfiguration config, Reporting reporting, CallTraceTreeImpl callTree) {
    this.reporting = reporting;
    this.callTree = callTree;
    this.config = config;
    // The configured minimum counts real invocations while the tree holds sampled counts, so it is
    // scaled down with long division; e.g. 10000 becomes 4.
    this.minInvocations = config.topMethodsMinInvocations / 2047L;
    // Configured in milliseconds, compared with the root's execution time in nanoseconds.
    this.minDurationNanos = TimeUnit.MILLISECONDS.toNanos(config.topMethodsMinDurationMs);
  }

  @Override
  public void run() {
    if (callTree.root.getExecutionTime() < minDurationNanos) {
      return;
    }

    for (MixpanelEvent msg : buildEvents()) {
      reporting.enqueue(msg);
    }
  }


  private List<MixpanelEvent> buildEvents() {
    List<MethodCount> topMethodIds = findTopMethods();
    if (topMethodIds.isEmpty()) {
      return Collections.emptyList();
    }

    List<MixpanelEvent> messages = new ArrayList<MixpanelEvent>(topMethodIds.size());
    for (MethodCount methodCount : topMethodIds) {
      MethodInfo mi = callTree.getMethodRegistry().get(methodCount.methodId);
      // Ids missing from the method registry are skipped with no event.
      if (mi != null) {
        // Share of all sampled invocations in percent, in double arithmetic; e.g. count 30 of 600
        // gives 300000 / 600 / 100 = 5.0.
        double percentage = ((double) methodCount.count * 10000) / callTree.methodInvocationCount / 100;

        logger.trace("TopMethods.percentage=" + percentage + " for " + mi);

        if (percentage < config.topMethodsMinPercentage) {
          continue;
        }
        // LinkedHashMap keeps the event fields in insertion order.
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("Method", mi.toString());
        data.put("Execution count", methodCount.count * 2047L); // we measure only every 2047th invocation, so this is the actual count running in the app
        data.put("Percentage of total", percentage);
        messages.add(new MixpanelEvent("Top methods", data));
      }
    }
    return messages;
  }


  private List<MethodCount> findTopMethods() {
    List<MethodCount> withInvocationCount = new ArrayList<MethodCount>();
    // Without an invocation map the list stays empty, and buildEvents then returns no events.
    if (callTree.methodInvocations != null) {
      for (Map.Entry<Long, AtomicInteger> entry : callTree.methodInvocations.entrySet()) {
        int invokes = entry.getValue().get();
        if (invokes >= minInvocations) { // we measure every Nth
          withInvocationCount.add(new MethodCount(entry.getKey(), invokes));
        }
      }
    }
    // Highest count first; Collections.sort is stable, so equal counts keep the map's iteration
    // order.
    Collections.sort(withInvocationCount);
    List<MethodCount> topMethodIds = new ArrayList<MethodCount>();
    for (int i = 0; i < config.topMethodsCount && i < withInvocationCount.size(); i++) {
      topMethodIds.add(withInvocationCount.get(i));
    }
    logger.info("TopMethods: " + topMethodIds);
    return topMethodIds;
  }

  private static class MethodCount implements Comparable {
    final long methodId;
    final int count;

    MethodCount(long methodId, int count) {
      this.methodId = methodId;
      this.count = count;
    }

    /**
     * Compares the other count with this one, reversing the natural order so that larger counts
     * sort first.
     */
    public int compareByCount(MethodCount o) {
      return ((Integer)o.count).compareTo(count);
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + (count);
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      MethodCount other = (MethodCount) obj;
      if (count != other.count)
        return false;

      return true;
    }

    @Override
    public String toString() {
      return "TopMethod [methodId=" + methodId + ", count=" + count + "]";
    }

    @Override
    public int compareTo(Object o) {
      return this.compareByCount((MethodCount) o);
    }
  }
}
