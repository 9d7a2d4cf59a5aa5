/*
 * Wraps a run of a scheduled task in a scheduler-type request context, so collectors and listeners
 * see it much like a request. The injector's constructor call fills two static fields, and start
 * returns null until that happens. start skips excluded task classes, opens a context through
 * CurrentSinks and tells listeners it began; stop takes that same context and notifies listeners,
 * finishes it, then closes it in CurrentSinks, in that order.
 */
package com.talnolio.xrebel.sdk.scheduler;

import com.talnolio.xrebel.ScheduledTaskData;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.sdk.collectors.AppPackageInfo;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

@Singleton
public class SchedulerContext {

  private static RequestFinisher requestFinisher;
  private static RequestContextListeners contextListeners;

  @Inject
  public SchedulerContext(RequestFinisher requestFinisher, RequestContextListeners contextListeners) {
    SchedulerContext.requestFinisher = requestFinisher;
    SchedulerContext.contextListeners = contextListeners;
  }

  /**
   * Called when the scheduler task has started.
   */
  public static RequestContext start(final XrScheduledFutureTask futureTask) {

    // The statics are set only by the injected constructor; returning null here also makes the
    // matching stop call do nothing.
    if (requestFinisher == null) {
      return null;
    }

    // Excludes are matched against the wrapped object's class name, not the wrapper's, and the
    // same class feeds the task data below.
    final Class taskClass = futureTask.__xr__unwrap().getClass();
    if (ClassNameFilter.SCHEDULER_TASK_EXCLUDES.matches(taskClass.getName())) {
      return null;
    }

    // The supplier is given to CurrentSinks.start, which may return null; in that case no listener
    // is notified and stop later ignores it.
    RequestContext requestContext = CurrentSinks.start(ContextType.SCHEDULER, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        return new RequestContext(
          new ScheduledTaskData(futureTask.__xr__getInitialDelay(), futureTask.__xr__getPeriod(), taskClass),
          ContextType.SCHEDULER,
          AppPackageInfo.fromClass(taskClass)
        );
      }
    });

    if (requestContext != null) {
      contextListeners.onContextStarted(
        requestContext,
        new RootMethodInfo("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask.run", "")
      );
    }

    return requestContext;
  }

  public static void stop(RequestContext requestContext) {
    if (requestContext != null) {
      contextListeners.onContextStopped(requestContext);
      requestFinisher.finish(requestContext);
      CurrentSinks.stop(requestContext);
    }
  }

}
