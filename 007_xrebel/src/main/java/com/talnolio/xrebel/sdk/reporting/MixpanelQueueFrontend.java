/*
 * Contract for a queue of frontend analytics events: enqueue adds one event, and pollAll returns
 * the queued events as a list.
 */
package com.talnolio.xrebel.sdk.reporting;

import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;

import java.util.List;

public interface MixpanelQueueFrontend {
  public void enqueue(MixpanelEventFrontend event);
  
  public List<MixpanelEventFrontend> pollAll();
}
