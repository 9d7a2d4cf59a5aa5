/*
 * Turns one finished call trace's per-method invocation counts into Mixpanel track events, and is
 * run as a task. run drops traces whose root time is under a configured minimum. It then has
 * buildEvents ask collectTopMethods for counts at or above a floor, sorted highest first and
 * capped in number. buildEvents keeps only methods that MethodInfoRegistry can resolve and whose
 * share of all invocations reaches a percentage threshold. Each surviving method becomes one event
 * handed to the EventReporter.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.reporting.EventReporter;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventName;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventType;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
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

/**
 * {@link Runnable} that analyses the method invocation counts of a call trace and sends information about
 * top methods as Mixpanel events.
 */
public class TopMethodsReporter implements Runnable {

    /**
     * collectTopMethods writes to this logger at info level on every run, while buildEvents logs
     * only when trace level is on.
     */
    private static Logger log = LoggerFactory.getLogger("TopMethods");

    /**
     * Lowest raw invocation count a method must have to be kept by collectTopMethods.
     */
    private final long minCount;

    private final long minNanos;

    private final EventReporter eventReporter;

    private final CallTraceTree tree;

    private final TracesConfiguration configuration;

    public TopMethodsReporter(TracesConfiguration configuration, EventReporter eventReporter, CallTraceTree tree) {
        this.eventReporter = eventReporter;
        this.tree = tree;
        this.configuration = configuration;
        // Integer division: a threshold of 4094 gives 2, and any threshold below 2047 gives 0, so
        // every counted method passes.
        this.minCount = configuration.topCountThreshold / 2047;
        // The setting is in milliseconds; 500 becomes 500,000,000 ns so it can be compared with
        // the root's execution time.
        this.minNanos = TimeUnit.MILLISECONDS.toNanos(configuration.topMinRequestTime);
    }

    public void run() {
        // too fast to be interesting
        if (tree.root.getExecutionTime() < minNanos) {
            return;
        }

        // Events are reported one by one in list order, so the highest counts go first.
        for (MixpanelEventFrontend event : buildEvents()) {
            eventReporter.report(event);
        }
    }

    private List<MixpanelEventFrontend> buildEvents() {
        List<MethodCount> top = collectTopMethods();
        if (top.isEmpty()) {
            return Collections.emptyList();
        }

        List<MixpanelEventFrontend> result = new ArrayList<MixpanelEventFrontend>(top.size());

        for (MethodCount count : top) {
            MethodInfo info = MethodInfoRegistry.getInstance().findMethodInfo(count.methodId);
            // Methods the registry cannot resolve are skipped, so fewer events than top entries
            // may be sent.
            if (info == null) {
                continue;
            }

            // Gives a 0–100 share of all invocations; 50 calls out of 200 gives 500000 / 200 =
            // 2500.0, then / 100 = 25.0.
            double percentage =
                    (double) (count.count * 10000L) / tree.methodInvocationCount / 100.0;

            // for debugging only
            if (log.isTraceEnabled()) {
                log.trace("TopMethods.percentage=" + percentage + " for " + info);
            }

            if (percentage < configuration.topPercentageThreshold) {
                continue;
            }

            // LinkedHashMap keeps the properties in insertion order: method, count, percentage.
            Map<String,Object> properties = new LinkedHashMap<String,Object>();
            properties.put("Method", info.toString());
            // Scales the kept count back up by the same 2047 used for minCount; the long operand
            // keeps the product from overflowing int.
            properties.put("Execution count", count.count * 2047L);
            properties.put("Percentage of total", percentage);

            result.add(new MixpanelEventFrontend(MixpanelEventType.TRACK, MixpanelEventName.TOP_METHODS, properties));
        }

        return result;
    }

    private List<MethodCount> collectTopMethods() {
        List<MethodCount> result = new ArrayList<MethodCount>();

        // A null map yields an empty list, which makes buildEvents send nothing.
        if (tree.methodInvocations != null) {
            for (Map.Entry<Long,AtomicInteger> entry : tree.methodInvocations.entrySet()) {
                int count = entry.getValue().get();

                if (count < minCount) {
                    continue;
                }
                result.add(new MethodCount(entry.getKey(), count));
            }
        }

        // Sorts by compareTo, largest count first; since the sort is stable, equal counts keep the
        // map's iteration order.
        Collections.sort(result);
        List<MethodCount> top = new ArrayList<MethodCount>();
        // Caps the list at topMaxReported entries; a zero or negative cap returns an empty list.
        for (int i = 0; i < configuration.topMaxReported && i < result.size(); i++) {
            top.add(result.get(i));
        }

        // for debugging only
        log.info("TopMethods: " + top);

        return top;
    }

    /**
     * Pairs a method id with its count; the natural ordering is by count, descending.
     */
    private static class MethodCount implements Comparable {

        final long methodId;

        final int count;

        MethodCount(long methodId, int count) {
            this.methodId = methodId;
            this.count = count;
        }

        public int compareCount(MethodCount other) {
            // Compares the other count against this one, so the order is reversed: 9 sorts before
            // 4.
            return Integer.valueOf(other.count).compareTo(this.count);
        }

        /**
         * Equality and hashing use only count, which keeps them consistent with compareTo
         * returning 0.
         */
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
            return "TopMethod [methodId=" + methodId + ", count=" + count + "]";
        }

        public int compareTo(Object obj) {
            // Raw Comparable: an argument that is not a MethodCount throws ClassCastException.
            return compareCount((MethodCount) obj);
        }
    }

}
