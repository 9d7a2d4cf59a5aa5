/*
 * Links an async task to the trace of the thread that registers it by writing the task id into
 * that trace context's tree.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.async.AsyncTask;
import com.talnolio.xrebel.sdk.async.AsyncTaskListener;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.traces.TraceContext;

@Singleton
public class AsyncTraceListener implements AsyncTaskListener {

  @Override
  public void registerTask(AsyncTask task) {
    TraceContext traceCtx = (TraceContext) CurrentSinks.get(ContextType.TRACE);
    // With no trace context on this thread the task is not traced, so nothing is recorded.
    if (traceCtx != null) {
      traceCtx.traceTree.setAsyncTaskId(task.taskId);
    }
  }
}
