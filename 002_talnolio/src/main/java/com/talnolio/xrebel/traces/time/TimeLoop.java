/*
 * Caches System.nanoTime in a volatile field that a background run loop refreshes while acquire
 * calls outnumber release calls. With a count of zero, the loop waits on a condition that acquire
 * signals, and only acquire and release refresh the time.
 */
package com.talnolio.xrebel.traces.time;

import com.talnolio.xrebel.Platform;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

public class TimeLoop implements Runnable {
  private volatile long lastTime = System.nanoTime();
  private final long periodNanos;
  private final Lock lock = new ReentrantLock();
  private final Condition countChanged = lock.newCondition();
  private volatile int refCount = 0;
  private volatile boolean running = true;

  public TimeLoop(long periodNanos) {
    this.periodNanos = periodNanos;
  }

  public void acquire() {
    updateTime();
    lock.lock();
    try {
      refCount++;
      countChanged.signal();
    }
    finally {
      lock.unlock();
    }
  }

  private void updateTime() {
    long time = System.nanoTime();
    // Stores only after more than 10000 ns have passed. Starting from 1,000,000, a read at
    // 1,008,000 is skipped and one at 1,012,000 is stored.
    if (time - lastTime > 10000L) {
      lastTime = time;
    }
  }

  public void release() {
    lock.lock();
    try {
      refCount--;
      updateTime();
    }
    finally {
      lock.unlock();
    }
  }

  @Override
  public void run() {
    while (running) {
      // The unlocked volatile check skips the lock while counted. The inner loop re-checks under
      // the lock, so an interrupt just re-enters the wait.
      if (refCount < 1) {
        lock.lock();
        try {
          while (refCount < 1) {
            try {
              countChanged.await();
            }
            catch (InterruptedException ex) {
              // does nothing
            }
          }
        }
        finally {
          lock.unlock();
        }
      }
      updateTime();
      idle();
    }
  }

  public long getLastTime() {
    return lastTime;
  }

  private void idle() {
    // A zero period never parks. It yields unless busy spinning is allowed, and then it loops
    // straight back.
    if (periodNanos > 0) {
      LockSupport.parkNanos(periodNanos);
    } else if (!Platform.isBusySpinAllowed()) {
      Thread.yield();
    }
  }
}
