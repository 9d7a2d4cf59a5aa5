package com.talnolio.broker.agent.metrics;

import java.util.Map;

/**
 * Usage counters of one broker connection, reported with the disconnect event.
 */
public class IdeMetrics {

  /**
   * Plain public fields with no locking. IdeAgent only reads them, when it sends the disconnected
   * event.
   */
  public int syncCount;
  public boolean debuggerUsed;

  /** Sends the connection events. */
  public interface Sender {
    void sendIdeConnectedEvent(Map<String, Object> eventAttributes);

    void sendIdeDisconnectedEvent(Map<String, Object> eventAttributes);

    /** The events sent so far (for tests of a sender that records them). */
    Map<String, Map<String, Object>> getSentEvents();
  }
}
