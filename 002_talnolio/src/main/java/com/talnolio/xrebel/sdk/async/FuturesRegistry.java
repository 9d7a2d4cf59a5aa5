package com.talnolio.xrebel.sdk.async;

import java.util.concurrent.Future;

public class FuturesRegistry {
  // NB! When using ThreadLocal with thread-pool, make sure you clean it up.
  private static final ThreadLocal<Future<?>> futureIdentity = new ThreadLocal<Future<?>>();

  public static void set(Future<?> fti) {
    futureIdentity.set(fti);
  }

  public static Future<?> get() {
    return futureIdentity.get();
  }

  public static void remove() {
    futureIdentity.remove();
  }
}
