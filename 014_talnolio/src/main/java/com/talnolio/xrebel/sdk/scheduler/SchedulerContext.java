package com.talnolio.xrebel.sdk.scheduler;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.ScheduledTaskData;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Singleton
public class SchedulerContext {

  private static RequestFinisher requestFinisher;
  private static RequestContextListeners contextListeners;
  private static RequestContextFilter contextFilter;

  /**
   * Weak keys let entries vanish once the scheduled task object is collected, so nothing needs
   * removing by hand; the wrapper is there because WeakHashMap is not thread-safe.
   */
  private static Map<Object, ScheduledFutureTaskContext> scheduledFutureTaskContexts = Collections.synchronizedMap(new WeakHashMap<Object, ScheduledFutureTaskContext>());
  private static final ThreadLocal<RequestContext> contexts = new ThreadLocal<RequestContext>();

  /**
   * The injected collaborators are copied into static fields, because the static hooks below have
   * no instance to use; until this constructor runs, start does nothing.
   */
  @Inject
  public SchedulerContext(RequestFinisher requestFinisher, RequestContextListeners contextListeners, RequestContextFilter contextFilter) {
    SchedulerContext.requestFinisher = requestFinisher;
    SchedulerContext.contextListeners = contextListeners;
    SchedulerContext.contextFilter = contextFilter;
  }

  /**
   * Registers a ScheduledFutureTaskContext for a new ScheduledFutureTask unless the task class is blacklisted.
   *
   * @param object an object for the ScheduledFutureTask class.
   * @param task the task for the ScheduledFutureTask class.
   * @param period the period for the ScheduledFutureTask class.
   */
  public static void newScheduledFutureTask(Object object, Object task, long period) {
    // Blacklisted task classes get no entry, so start later finds nothing for them and opens no
    // context.
    if (!ClassNameFilter.ztInternalBlacklist.matches(task.getClass().getName())) {
      scheduledFutureTaskContexts.put(object, new ScheduledFutureTaskContext(task.getClass(), period));
    }
  }
  
  /**
   * Add initial execution delay.
   *
   * @param object an object for the ScheduledFutureTask class.
   * @param initialDelay delay after which scheduled tasks should be executed.
   */
  public static void setScheduledFutureTaskInitialDelay(Object object, long initialDelay) {
    // Objects never registered (blacklisted, or already collected) are ignored.
    ScheduledFutureTaskContext context = scheduledFutureTaskContexts.get(object);
    if (context != null) {
      context.setInitialDelay(initialDelay);
    }
  }

  /**
   * Used for starting a ScheduledTask context.
   *
   * @param object the object for the ScheduledFutureTask class used to link to the originally created ScheduledFutureTaskContext.
   */
  @SuppressWarnings("unused")
  public static void start(Object object) {
    // Returns before injection has happened, so the hooks do nothing before setup.
    if (requestFinisher == null) {
      return;
    }

    final ScheduledFutureTaskContext futureTaskContext = scheduledFutureTaskContexts.get(object);
    if (futureTaskContext == null) {
      return;
    }

    // The supplier defers building the request, so it is only made if CurrentSinks decides to
    // start a context; a null result means none was started.
    RequestContext context = CurrentSinks.start(ContextType.SCHEDULER, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        return new RequestContext(new ScheduledTaskData(futureTaskContext.getInitialDelay(), futureTaskContext.getPeriod(), futureTaskContext.getTaskClass()), ContextType.SCHEDULER);
      }
    }, contextFilter);

    if (context != null) {
      // The root method is always reported as ScheduledFutureTask.run, whatever the task's own
      // method is.
      contextListeners.onContextStarted(context, new RootMethodInfo("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask.run", ""));
    }

    // One context per thread: a nested start without a stop in between is treated as fatal. A null
    // context is still stored, which clears nothing, so stop sees null and does nothing.
    if (contexts.get() != null) {
      throw new XRebelFatalException("This shouldn't be recursive!");
    }

    contexts.set(context);
  }

  /**
   * Stops the context for the current ScheduledFutureTask if it exists.
   */
  @SuppressWarnings("unused")
  public static void stop() {
    RequestContext context = contexts.get();
    if (context == null) {
      return;
    }
    // The thread-local is cleared before the listeners and finisher run, so a pooled thread never
    // keeps a context for its next task even if one of them throws.
    contexts.remove();
    contextListeners.onContextStopped(context);
    requestFinisher.finishRequest(context);
    CurrentSinks.stop(context);
  }

}
