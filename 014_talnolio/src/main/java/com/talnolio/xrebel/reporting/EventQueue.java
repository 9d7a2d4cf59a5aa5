package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;

import java.util.List;

/**
 * Usage events waiting to be handed to the browser UI, which passes them on with its next poll.
 */
public interface EventQueue {

  /**
   * The event only waits here until the next drain.
   */
  void enqueue(MixpanelEventFrontend event);

  /**
   * Returns the queued events and empties the queue.
   */
  List<MixpanelEventFrontend> drain();
}
