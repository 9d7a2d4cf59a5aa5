/*
 * Supplies a ManagedTimeProvider whose clock parks for 1000 nanoseconds between updates. Every
 * instance shares one clock and one daemon thread.
 */
package com.talnolio.xrebel.traces.time;

public class SleepLoopTimeProvider extends ManagedTimeProvider {

    private static final TimeClock loop = new TimeClock(1000);
    private static final Thread thread = new Thread(loop, "SleepLoopTime");
    static {
        thread.setDaemon(true);
        thread.start();
    }

    public SleepLoopTimeProvider() {
        super(loop);
    }
}
