/*
 * Turns a CompletableFutureTask into CompletableFutureTaskData, replacing task references with
 * their taskId values and choosing which timing to report. The no-argument constructor registers
 * CompletableFutureTask.class as the handled type, and toProtocolObject forwards to convert.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.async.AsyncTask;
import com.talnolio.xrebel.sdk.async.CompletableFutureTask;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.async.AsyncTaskData;
import com.talnolio.xrebel.sdk.protocol.async.CompletableFutureTaskData;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Singleton
public class CompletableFutureTaskConverter extends AsyncTaskConverter {

  public CompletableFutureTaskConverter() {
    super(CompletableFutureTask.class);
  }

  public AsyncTaskData convert(AsyncTask source, RequestContext context) {
    // The cast holds because the registry selects this converter by an exact class match on
    // CompletableFutureTask.
    final CompletableFutureTask input = (CompletableFutureTask)source;

    // Both id lists are sized exactly and keep source order; parents is an array, children a
    // collection.
    final List<UUID> parentIds = new ArrayList<>(input.parents.length);
    for (AsyncTask asyncTask : input.parents) {
      parentIds.add(asyncTask.taskId);
    }

    final List<UUID> childIds = new ArrayList<>(input.children.size());
    for (AsyncTask child : input.children) {
      childIds.add(child.taskId);
    }

    long startTimeInNanos;
    Long durationInNanos;

    final TimeMeasurement timeMeasurement = input.timeMeasurement;
    // Without a stored measurement, the start time comes from the measurement returned by
    // stopWatch.stop() and the duration is sent as null; otherwise both values come from the
    // stored measurement.
    if (timeMeasurement == null) {
      final TimeMeasurement currentTimeMeasurement = input.stopWatch.stop();
      startTimeInNanos = currentTimeMeasurement.startTimeInNanos;
      durationInNanos = null;
    } else {
      startTimeInNanos = timeMeasurement.startTimeInNanos;
      durationInNanos = timeMeasurement.durationInNanos;
    }

    // A missing actualParent is sent as a null id.
    return new CompletableFutureTaskData(input.taskId, input.taskName, parentIds, childIds, startTimeInNanos, durationInNanos, input.methodName, input.actualParent == null ? null : input.actualParent.taskId);
  }

  @Override
  public AsyncTaskData toProtocolObject(AsyncTask input, RequestContext requestContext) {
    return convert(input, requestContext);
  }
}
