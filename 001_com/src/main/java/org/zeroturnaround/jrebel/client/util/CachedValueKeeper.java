package org.zeroturnaround.jrebel.client.util;

import java.util.concurrent.Callable;

/**
 * Keeps the value that a loader computes for a set time and computes it again after that. A
 * loader that throws passes the exception to the caller and keeps nothing.
 */
public class CachedValueKeeper<T> {

  private final long keepMs;
  private final boolean keepNull;
  private final Callable<T> loader;

  private T value;
  private long loadedAt;
  private boolean loaded;

  /**
   * @param keepNull whether a null value is kept for the time too (false: computed again on the
   *     next get)
   */
  public CachedValueKeeper(long keepMs, boolean keepNull, Callable<T> loader) {
    this.keepMs = keepMs;
    this.keepNull = keepNull;
    this.loader = loader;
  }

  public synchronized T get() throws Exception {
    long now = System.currentTimeMillis();
    // Reloads when never loaded, when the value is keepMs or more old, or when a null is not kept.
    // A keepMs of 0 reloads on every get.
    if (!loaded || now - loadedAt >= keepMs || (value == null && !keepNull)) {
      // Runs under the lock, so concurrent gets wait for a single load. A throw leaves the old
      // state, so the next get tries again.
      value = loader.call();
      loadedAt = now;
      loaded = true;
    }
    return value;
  }

  /** The next get computes the value again. */
  public synchronized void reset() {
    loaded = false;
    value = null;
  }
}
