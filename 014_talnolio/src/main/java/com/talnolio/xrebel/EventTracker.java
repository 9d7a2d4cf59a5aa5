package com.talnolio.xrebel;

import java.util.Map;

/**
 * Usage event channel of the agent: started with the licensing, then given event data (for
 * example the frameworks detected in the application) to report.
 */
public interface EventTracker {

  void start();

  void report(Map<String, Object> data, boolean immediately);
}
