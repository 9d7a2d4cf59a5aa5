/*
 * Builds per-batch statistics about CompletableFuture tasks. report first groups task counts by
 * top-level HTTP request, folding in the tasks of ASYNC contexts whose parent is one of those
 * requests. It then derives three figures from the grouped counts and adds them to the shared
 * StatisticsCache. The grouping map is created fresh for each call, so nothing carries over
 * between batches.
 */
package com.talnolio.xrebel.reporting;

import static com.talnolio.xrebel.reporting.Statistic.StatisticType.COUNT;
import static com.talnolio.xrebel.reporting.Statistic.StatisticType.MAX;

import com.talnolio.xrebel.async.AsyncRequestData;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.async.AsyncTask;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.stats.RequestListener2;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

@Singleton
public class CompletableFutureStatsReporter implements RequestListener2 {

  static final Statistic requestsWithTasks = new Statistic("completable-future.requests-with-tasks", COUNT);
  static final Statistic tasksCount = new Statistic("completable-future.tasks.count", COUNT);
  static final Statistic maxTasksPerRequest = new Statistic("completable-future.tasks-per-request.max", MAX);

  static final Statistic ganttOpenCount = new Statistic("completable-future.gantt-open.count", COUNT);
  static final Statistic ganttOpenTotalCount = new Statistic("completable-future.gantt-open-total-count", COUNT);

  private final StatisticsCache statistics;

  @Inject
  public CompletableFutureStatsReporter(StatisticsCache statistics) {
    this.statistics = statistics;
  }

  @Override
  public void report(List<RequestContext> requests) {
    // Example: HTTP request A has 2 tasks, an ASYNC child of A has 3, and HTTP request B has 0.
    // The map is A=5, B=0, giving 1 request with tasks, a max of 5 and a sum of 5.
    ConcurrentMap<UUID, AtomicInteger> tasksPerRequest = groupTasksByRequest(requests);
    long requestsWithTasks = countRequestsWithTasks(tasksPerRequest.values());
    long maxTasksInRequest = maxTasksInRequest(tasksPerRequest.values());
    long countAllTasks = sumTasks(tasksPerRequest.values());

    statistics.add(CompletableFutureStatsReporter.requestsWithTasks, requestsWithTasks);
    statistics.add(CompletableFutureStatsReporter.tasksCount, countAllTasks);
    statistics.setMax(CompletableFutureStatsReporter.maxTasksPerRequest, maxTasksInRequest);
  }

  private ConcurrentMap<UUID, AtomicInteger> groupTasksByRequest(List<RequestContext> requests) {
    ConcurrentMap<UUID, AtomicInteger> taskCounts = new ConcurrentHashMap<UUID, AtomicInteger>();

    for (RequestContext context : requests) {
      RequestData requestData = context.requestData;
      if (context.contextType.equals(ContextType.HTTP)) {
        // If reading the elements fails, the exception is swallowed and the request is left out of
        // every figure, not counted as zero.
        try {
          taskCounts.put(requestData.requestId, new AtomicInteger(context.getElements(AsyncTask.class).size()));
        } catch (Exception e) {
        }
      }
    }

    // Skipping the second pass when no HTTP request was collected is enough, because ASYNC
    // contexts only add to existing entries.
    if (taskCounts.size() > 0) {
      for (RequestContext ctx : requests) {
        RequestData requestData = ctx.requestData;
        if (ctx.contextType.equals(ContextType.ASYNC)) {
          // Assumes the request data of an ASYNC context is an AsyncRequestData.
          UUID requestId = ((AsyncRequestData) requestData).parentContextId;
          // ASYNC contexts whose parent request is not in this same batch are dropped.
          if (taskCounts.get(requestId) != null) {
            try {
              taskCounts.get(requestId).getAndAdd(ctx.getElements(AsyncTask.class).size());
            } catch (Exception e) {
            }
          }
        }
      }
    }

    return taskCounts;
  }

  private long countRequestsWithTasks(Collection<AtomicInteger> tasksPerRequest) {
    long requestsWithTasks = 0;

    for (AtomicInteger i : tasksPerRequest) {
      if (i.get() > 0) {
        requestsWithTasks++;
      }
    }

    return requestsWithTasks;
  }

  private long maxTasksInRequest(Collection<AtomicInteger> tasksPerRequest) {
    // Starts at -1, so an empty batch reports -1; StatisticsCache.setMax also seeds at -1, so this
    // leaves the stored maximum unchanged.
    long max = -1;
    for (AtomicInteger i : tasksPerRequest) {
      if (i.get() > max) {
        max = i.get();
      }
    }
    return max;
  }

  private long sumTasks(Collection<AtomicInteger> tasksPerRequest) {
    long sumTasks = 0;
    for (AtomicInteger c : tasksPerRequest) {
      sumTasks += c.get();
    }
    return sumTasks;
  }
}
