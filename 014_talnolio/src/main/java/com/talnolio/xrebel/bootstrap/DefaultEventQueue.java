package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.reporting.EventQueue;
import com.talnolio.xrebel.reporting.EventReporter;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps usage events in memory until the browser UI drains them.
 */
@Singleton
public class DefaultEventQueue implements EventQueue, EventReporter {

  private final ConcurrentLinkedQueue<MixpanelEventFrontend> events = new ConcurrentLinkedQueue<MixpanelEventFrontend>();

  @Override
  public void enqueue(MixpanelEventFrontend event) {
    events.add(event);
  }

  @Override
  public void report(MixpanelEventFrontend event) {
    // Reported events go to the same queue the UI drains.
    enqueue(event);
  }

  @Override
  public List<MixpanelEventFrontend> drain() {
    List<MixpanelEventFrontend> drained = new ArrayList<MixpanelEventFrontend>();
    // Polls until empty, and each event is returned by exactly one drain. Events added during a
    // drain may be included or left for the next one.
    for (MixpanelEventFrontend event = events.poll(); event != null; event = events.poll()) {
      drained.add(event);
    }
    return drained;
  }
}
