/*
 * Adapts a shared TimeClock to TimeProvider: start registers one request with the clock, stop
 * releases it, and getTime reads the clock's cached value.
 */
package com.talnolio.xrebel.traces.time;

import com.talnolio.xrebel.sdk.time.TimeProvider;

import java.util.concurrent.atomic.AtomicBoolean;

public class ManagedTimeProvider implements TimeProvider {

    private final TimeClock loop;
    private final AtomicBoolean running = new AtomicBoolean(false);

    public ManagedTimeProvider(TimeClock loop) {
        this.loop = loop;
    }

    @Override
    public final void start() {
        // The compare-and-set makes repeated start or stop calls count once, keeping request and
        // release paired.
        if (running.compareAndSet(false, true)) {
            loop.request();
        }
    }

    @Override
    public final void stop() {
        if (running.compareAndSet(true, false)) {
            loop.release();
        }
    }

    @Override
    public final long getTime() {
        return loop.getLastTime();
    }
}
