package com.talnolio.xrebel.async;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.async.sdk.AsyncSinks;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Finishes an async context whose parents have all stopped if its own run has not stopped it by the
 * time a finished request leaves the request cache; such a context is reported as timed out.
 */
@Singleton
public class AsyncTimeoutService {

  private final long timeoutMillis;
  private final Map<AsyncContext, ScheduledFuture<?>> timeouts = new ConcurrentHashMap<AsyncContext, ScheduledFuture<?>>();
  private ScheduledExecutorService scheduler;

  @Inject
  public AsyncTimeoutService(RebelConfiguration config) {
    // The request cache timeout is used, so a context still running when its request leaves the
    // cache is finished then.
    this.timeoutMillis = config.requestCacheTimeout;
  }

  public void scheduleTimeout(final AsyncContext context) {
    timeouts.put(context, scheduler().schedule(new Runnable() {
      public void run() {
        // Removes its own entry first, so a cancelTimeout after firing finds nothing.
        timeouts.remove(context);
        ((AsyncRequestData) context.requestData).timedOut = true;
        AsyncSinks.finishContext(context);
      }
    }, timeoutMillis, TimeUnit.MILLISECONDS));
  }

  public void cancelTimeout(AsyncContext context) {
    ScheduledFuture<?> timeout = timeouts.remove(context);
    if (timeout != null) {
      // cancel(false) lets a timeout that is already running complete.
      timeout.cancel(false);
    }
  }

  /**
   * Synchronized so concurrent first calls create only one executor. It is created on first use.
   */
  private synchronized ScheduledExecutorService scheduler() {
    if (scheduler == null) {
      scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
          Thread thread = new Thread(r, "async timeout");
          // A daemon thread, so a pending timeout does not keep the JVM from exiting.
          thread.setDaemon(true);
          return thread;
        }
      });
    }
    return scheduler;
  }
}
