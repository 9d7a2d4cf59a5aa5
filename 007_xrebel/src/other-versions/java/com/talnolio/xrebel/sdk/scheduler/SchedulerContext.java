/*
 * Opens and closes request contexts around scheduled tasks through static hooks. The injected
 * constructor sets the static collaborators, and start returns null until then. stop accepts null,
 * so the result of start can be passed straight to it.
 */
package com.talnolio.xrebel.sdk.scheduler;

import com.talnolio.xrebel.ScheduledTaskRequest;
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
   * Returns null when the class is not yet initialized, when the task class matches the default
   * filter, or when CurrentSinks.start yields null. Listeners are notified only for a non-null
   * context.
   */
  public static RequestContext start(final XrScheduledFutureTask futureTask) {
    if (requestFinisher == null) return null;

    // The unwrapped task's class, not the wrapper's, drives filtering, the request and the package
    // info.
    final Class taskClass = futureTask.__xr__unwrap().getClass();

    // if task class is black listed then do not start request context
    if (ClassNameFilter.DEFAULT.matches(taskClass.getName())) return null;

    RequestContext context = CurrentSinks.start(ContextType.SCHEDULER, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        // The scheduled request records the task's initial delay, period and class.
        return new RequestContext(new ScheduledTaskRequest(futureTask.__xr__getInitialDelay(), futureTask.__xr__getPeriod(), taskClass),
            ContextType.SCHEDULER, AppPackageInfo.fromClass(taskClass));
      }
    });

    if (context != null) {
      contextListeners.onContextStarted(context, new RootMethodInfo(
          "java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask.run", ""));
    }

    return context;
  }

  public static void stop(RequestContext context) {
    // Listeners are told first, then the finisher, and the sinks are stopped last.
    if (context != null) {
      contextListeners.onContextStopped(context);
      requestFinisher.canFinish(context);
      CurrentSinks.stop(context);
    }
  }
}
