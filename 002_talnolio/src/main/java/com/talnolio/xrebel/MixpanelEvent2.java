/*
 * Holds one queued report: its destination, its event kind and optional encoded properties, which
 * may be null.
 */
package com.talnolio.xrebel;

public class MixpanelEvent2 {

  final MixpanelReporter.Destination target;
  final Event event;
  final EncodedEvent properties;

  public MixpanelEvent2(MixpanelReporter.Destination destination, Event event, EncodedEvent encoded) {
    this.target = destination;
    this.event = event;
    this.properties = encoded;
  }
}
