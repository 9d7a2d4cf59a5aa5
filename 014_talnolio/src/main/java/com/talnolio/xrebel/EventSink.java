package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.LicenseManager;
import com.talnolio.xrebel.modules.PostInitializable;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventName;

import java.util.Map;

/**
 * Collects analytics events and delivers them in batches.
 */
public interface EventSink extends PostInitializable {
  /**
   * Adds a set event to the queue with the given immediate flag.
   */
  void enqueueSet(Map<String, Object> properties, boolean immediate);

  /**
   * Adds a set event to the queue.
   */
  void enqueueSet(Map<String, Object> properties);

  /**
   * Adds a track event to the queue and updates the last event time.
   */
  void track(MixpanelEventName eventName, Map<String, Object> properties);

  /**
   * @param event Event to enqueue.
   */
  void enqueue(LicenseEvent event);

  /**
   * Sends queued events on a background thread without blocking the caller.
   */
  void flushAsync();

  /**
   * Must be set before the first flush; sending reads licensing state from it.
   */
  void setLicense(LicenseManager l);
}
