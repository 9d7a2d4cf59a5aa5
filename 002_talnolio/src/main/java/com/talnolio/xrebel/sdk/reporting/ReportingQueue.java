package com.talnolio.xrebel.sdk.reporting;

import com.talnolio.xrebel.sdk.protocol.MixpanelEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps report events in memory until pollAll takes them.
 */
public class ReportingQueue implements Reporting {

  private final ConcurrentLinkedQueue<MixpanelEvent> events = new ConcurrentLinkedQueue<MixpanelEvent>();

  @Override
  public void enqueue(MixpanelEvent event) {
    events.add(event);
  }

  @Override
  public List<MixpanelEvent> pollAll() {
    List<MixpanelEvent> polled = new ArrayList<MixpanelEvent>();
    // Polls until empty instead of copying, so each event is handed out to only one caller; an
    // empty queue gives an empty list.
    for (MixpanelEvent event = events.poll(); event != null; event = events.poll()) {
      polled.add(event);
    }
    return polled;
  }
}
