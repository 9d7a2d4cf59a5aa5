/*
 * Receives the start time, processing time and worker id of one timed operation.
 */
package com.talnolio.xrebel;

public interface TimingCallback {

  void onTiming(long startTime, long processingTime, int workerId);
}
