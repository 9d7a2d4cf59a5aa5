/*
 * Supplies a ManagedTimeProvider whose clock refreshes with no pause, yielding between updates
 * except on Windows. Every instance shares one clock and one daemon thread.
 */
package com.talnolio.xrebel.traces.time;

public class BusyLoopTimeProvider extends ManagedTimeProvider {

    private static final TimeClock loop = new TimeClock(0);
    private static final Thread thread = new Thread(loop, "BusyLoopTime");
    static {
        thread.setDaemon(true);
        thread.start();
    }

    public BusyLoopTimeProvider() {
        super(loop);
    }
}
