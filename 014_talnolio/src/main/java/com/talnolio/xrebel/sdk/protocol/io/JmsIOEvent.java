/*
 * Records a JMS message operation as an IO event of fixed type jms, keeping the message details in
 * JmsInfo.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import com.talnolio.xrebel.sdk.protocol.source.JmsInfo;

import java.util.UUID;

public class JmsIOEvent extends IOEvent {

  public final JmsInfo jmsInfo;

  // for Jackson
  private JmsIOEvent() {
    super();
    this.jmsInfo = null;
  }

  public JmsIOEvent(UUID id,
                    long timestamp,
                    long duration,
                    String title,
                    UUID exceptionId,
                    JmsInfo jmsInfo,
                    IOEventSamplingInfo samplingInfo) {
    // No result size is passed, and the hash is generated from the title.
    super(id, EventType.jms, title, timestamp, duration, null, exceptionId, IOEvent.generateHash(title), samplingInfo);
    this.jmsInfo = jmsInfo;
  }

}
