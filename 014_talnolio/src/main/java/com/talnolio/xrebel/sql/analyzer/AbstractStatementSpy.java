/*
 * Base for statement handlers that time a call: startTiming creates a stopwatch and stopTiming
 * stores its measurement for subclasses, so stopTiming needs startTiming first.
 */
package com.talnolio.xrebel.sql.analyzer;

import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.helper.XRInvocationHandler;

public abstract class AbstractStatementSpy implements XRInvocationHandler {
  private Stopwatch stopwatch;
  protected TimeMeasurement timeMeasurement;

  public void startTiming() {
    stopwatch = new Stopwatch();
  }

  public void stopTiming() {
    timeMeasurement = stopwatch.stop();
  }
}
