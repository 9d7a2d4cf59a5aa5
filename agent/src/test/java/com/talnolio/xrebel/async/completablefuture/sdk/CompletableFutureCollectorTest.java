package com.talnolio.xrebel.async.completablefuture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.talnolio.xrebel.CompletableFutureTaskConverter;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.async.AsyncTask;
import com.talnolio.xrebel.sdk.async.AsyncTaskListener;
import com.talnolio.xrebel.sdk.async.CompletableFutureTask;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.async.CompletableFutureTaskData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * CompletableFuture: a supplyAsync -> thenApply chain inside a request, driven through the calls
 * that CompletableFutureTracer/CompletableFutureProcessor put into CompletableFuture (createNewTask before
 * the stage method, registerTask on the new future, cleanThreadLocals after it, startTask/stopTask around
 * the callback), behind the licence check. Both stages end up in the request as linked tasks.
 */
public class CompletableFutureCollectorTest {

  @Test
  public void chainIsRecordedAsLinkedTasksOfTheRequest() {
    // Filled by the listener in registration order and later compared with the tasks the request
    // holds.
    final List<AsyncTask> registered = new ArrayList<AsyncTask>();
    CompletableFutureCollector collector = new CompletableFutureCollector(Optional.<AsyncTaskListener>of(new AsyncTaskListener() {
      public void registerTask(AsyncTask task) {
        registered.add(task);
      }
    }));
    // Makes the request current on this thread, so tasks created next attach to it; stopped in the
    // finally block.
    RequestContext request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      public RequestContext get() {
        return RequestContext.createHttpRequestContext("GET", "/chain", null, "127.0.0.1", 40000, "http://127.0.0.1/chain", null, 0, false, null);
      }
    });
    assertNotNull(request);
    try {
      java.util.function.Supplier<String> supplier = () -> "order";
      java.util.function.Function<String, Integer> length = String::length;

      // supplyAsync(supplier): asyncSupplyStage
      collector.createNewTask("OrderService.load", "supplyAsync", (Object[]) null);
      CompletableFuture<String> source = new CompletableFuture<String>();
      collector.registerTask(source);
      // Called after each registerTask, in the order the traced stage methods make these calls.
      collector.cleanThreadLocals();
      // thenApply(length): uniApplyStage on the source, dependent future from newIncompleteFuture
      collector.createNewTask("OrderService.size", "thenApply", new Object[]{source});
      CompletableFuture<Integer> dependent = new CompletableFuture<Integer>();
      collector.registerTask(dependent);
      collector.cleanThreadLocals();

      // the supplier runs, then the function on the completing thread
      AsyncTask supplyTask = collector.startTask(source);
      source.complete(supplier.get());
      collector.stopTask(supplyTask);
      AsyncTask applyTask = collector.startTask(dependent);
      // join returns at once because source was completed two lines above.
      dependent.complete(length.apply(source.join()));
      collector.stopTask(applyTask);

      Collection<AsyncTask> tasks = request.getElements(AsyncTask.class);
      assertEquals(2, tasks.size());
      // The listener is called once per task, in the same order the request holds them.
      assertEquals(tasks, new ArrayList<AsyncTask>(registered));
      assertSame(supplyTask, ((CompletableFutureTask) applyTask).parents[0]);
      assertSame(applyTask, supplyTask.children.peek());

      CompletableFutureTaskData data = (CompletableFutureTaskData) new CompletableFutureTaskConverter().convert(applyTask, request);
      // Parents are converted to their task ids: one parent gives a one-element list.
      assertEquals(Collections.singletonList(supplyTask.taskId), data.parents);
      assertEquals("OrderService.size", data.taskName);
      assertEquals("thenApply", data.methodName);
      assertNotNull(data.duration);
    } finally {
      CurrentSinks.stop(request);
    }
  }
}
