package com.talnolio.xrebel.traces.time;

import com.talnolio.xrebel.Platform;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps a cached System.nanoTime() value that a background loop refreshes
 * while at least one provider has requested it; otherwise the loop waits.
 */
public class TimeClock implements Runnable {
    private volatile long lastTime = System.nanoTime();

    // pause between updates in nanoseconds, 0 means as often as possible
    private final long period;

    private final Lock lock = new ReentrantLock();
    private final Condition available = lock.newCondition();
    private volatile int count = 0;

    private volatile boolean running = true;

    public TimeClock(long period) {
        this.period = period;

    }

    public void request() {
        // Refreshing here gives the first caller a fresh value even before the loop thread wakes.
        updateClock();

        lock.lock();
        try {
            count++;
            available.signal();
        }
        finally {
            lock.unlock();
        }
    }

    // the cached time is written only when more than 10 microseconds have passed
    private void updateClock() {
        long t = System.nanoTime();
        // Small advances are skipped; for example a 5000 ns gap leaves the old value in place.
        if (t - lastTime > 10000) {
            lastTime = t;
        }
    }

    public void release() {
        lock.lock();
        try {
            // The count is never clamped, so a release without a matching request drives it below
            // zero and the loop waits until it is positive again.
            count--;
            updateClock();
        }
        finally {
            lock.unlock();
        }
    }


    @Override
    public void run() {
        while (running) {
            // The unlocked volatile read avoids taking the lock on every iteration while requests
            // are active.
            if (count < 1) {
                lock.lock();
                try {
                    // Rechecked under the lock because await can wake spuriously or after an
                    // interrupt.
                    while (count < 1) {
                        try {
                            // Interrupts are swallowed, so the thread cannot be stopped by
                            // interrupting it while it waits.
                            available.await();
                        }
                        catch (InterruptedException e) {
                            // doing nothing
                        }
                    }
                }

                finally {
                    lock.unlock();
                }
            }
            updateClock();
            pause();
        }
    }

    public long getLastTime() {
        return lastTime;
    }

    private void pause() {
        if (period > 0) {
            LockSupport.parkNanos(period);
        }
        else if (!Platform.isWindows()) {
            Thread.yield();
        }
    }
}
