/*
 * Handle from createMonitor that the caller ends by calling stop.
 */
package com.talnolio.xrebel.sdk;

public interface PerformanceMonitor {
  void stop();
}
