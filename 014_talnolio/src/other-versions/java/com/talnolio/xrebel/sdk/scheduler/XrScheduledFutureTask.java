/*
 * Exposes a scheduled task's unwrapped object, plus its period and initial delay as longs.
 */
package com.talnolio.xrebel.sdk.scheduler;

public interface XrScheduledFutureTask {

    Object __xr__unwrap();

    long __xr__getPeriod();

    long __xr__getInitialDelay();
}
