/*
 * Gives scheduler code a task's wrapped object, period and initial delay.
 */
package com.talnolio.xrebel.sdk.scheduler;

public interface XrScheduledFutureTask {

  Object __xr__unwrap();

  long __xr__getPeriod();

  long __xr__getInitialDelay();

}
