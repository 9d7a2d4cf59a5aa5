package com.talnolio.xrebel;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * ThrottleQueue can be used to limit the frequency of some action.
 * <p/>
 * For example, when you create a new instance with
 * <code>
 * ThrottleQueue queue = new ThrottleQueue(2, 20, TimeUnit.SECONDS);
 * </code>
 * you can call acquire at most two times within 20 seconds,
 * otherwise your current thread will be blocked for a remainder of these 20 seconds.
 * <p/>
 * Calling {@link #acquire} records the current time when the current thread has acquired
 * the permit. This permit will expire after period (20 seconds) and will automatically
 * become available for other threads.
 */
public class ThrottleQueue {
  private final DelayQueue<Permit> permits = new DelayQueue<Permit>();
  private final long periodMillis;

  public ThrottleQueue(int permitCount, long period, TimeUnit timeUnit) {
    // The initial permits are already expired, so the first permitCount calls do not wait.
    for (int i = 0; i < permitCount; i++) {
      permits.add(new Permit(System.currentTimeMillis()));
    }
    this.periodMillis = TimeUnit.MILLISECONDS.convert(period, timeUnit);
  }

  public void acquire() {
    try {
      // Blocks until the earliest permit expires; on interrupt, it returns without putting a
      // permit back, and the interrupt flag is cleared.
      permits.take();
      // the permit has expired (permit.expiresAt has passed),
      // inserting a permit with expiresAt = NOW_MILLIS + periodMillis
      permits.add(new Permit(System.currentTimeMillis() + periodMillis));
    } catch (InterruptedException ignored) {
    }
  }

  private class Permit implements Delayed {
    /**
     * the time when the permit becomes available
     */
    private final long expiresAt;

    Permit(long expiresAt) {
      this.expiresAt = expiresAt;
    }

    public int compareDelayed(Delayed o) {
      // Any other Delayed implementation sorts after a Permit.
      if (false == o instanceof Permit) return -1;
      Permit that = (Permit) o;

      if (expiresAt == that.expiresAt) return 0;
      else if (expiresAt < that.expiresAt) return -1;
      else return 1;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      return unit.convert(expiresAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
      return compareDelayed(o);
    }
  }

}
