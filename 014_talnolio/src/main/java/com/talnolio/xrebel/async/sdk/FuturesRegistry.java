/*
 * Holds one Future per thread, so code can publish it with set and read it later with get on that
 * same thread; remove clears it.
 */
package com.talnolio.xrebel.async.sdk;

import java.util.concurrent.Future;

public class FuturesRegistry {

  private static final ThreadLocal<Future<?>> futureIdentity = new ThreadLocal<Future<?>>();

  public static void set(Future<?> future) {
    futureIdentity.set(future);
  }

  public static Future<?> get() {
    return futureIdentity.get();
  }

  public static void remove() {
    futureIdentity.remove();
  }
}
