/*
 * Singleton supplier of one lazily built scheduled thread pool. Its size comes from the setting
 * xrebel.<name>.thread_pool_size, falling back to the injected default. The first getExecutor call
 * creates the pool with daemon threads whose names start with xrebel-. On Java 7 or later it
 * reflectively enables remove-on-cancel, then submits one empty task per pool slot so that every
 * thread starts at once. Later calls return the same instance, and isXRebelThread recognises pool
 * threads by their name prefix.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.JavaVersion;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.SystemUtils;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

@Singleton
public class XRebelExecutorService implements Supplier {

  private final int threadPoolSize;
  private ScheduledExecutorService executor;

  @Inject
  public XRebelExecutorService(String name, int defaultPoolSize, RebelConfiguration conf) {
    // For a name of x, the key read is xrebel.x.thread_pool_size.
    this.threadPoolSize = conf.settings.getInt("xrebel." + name + ".thread_pool_size", defaultPoolSize);
  }

  public ScheduledExecutorService getExecutor() {
    if (executor == null) {
      executor = Executors.newScheduledThreadPool(threadPoolSize, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
          Thread thread = new Thread(runnable);
          // A default name such as Thread-3 becomes xrebel-Thread-3, which isXRebelThread relies
          // on.
          thread.setName("xrebel-" + thread.getName());
          // Daemon threads do not keep the JVM running.
          thread.setDaemon(true);
          return thread;
        }
      });
      if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_1_7)) {
        try {
          // The lookup checks only the executor's concrete class; any failure is ignored and
          // leaves the default cancel policy in place.
          Method removeOnCancel = executor.getClass().getDeclaredMethod("setRemoveOnCancelPolicy", boolean.class);
          removeOnCancel.invoke(executor, true);
        }
        catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
          // ignore
        }
      }

      // start all pool threads up front
      for (int i = 0; i < threadPoolSize; i++) {
        // A thread pool adds a core thread for each submitted task until it reaches core size, so
        // these empty tasks start every thread now.
        executor.execute(new Runnable() {
          @Override
          public void run() {
          }
        });
      }
    }
    return executor;
  }

  public static boolean isXRebelThread() {
    // Any thread whose name has this prefix counts, whether or not it belongs to this pool.
    return Thread.currentThread().getName().startsWith("xrebel-");
  }

  @Override
  public Object get() {
    // Supplier users share the same lazily created pool.
    return getExecutor();
  }

}
