/*
 * Immutable record of one event waiting to be sent: its channel, its event kind and its optional
 * properties.
 */
package com.talnolio.xrebel;

public class QueuedEvent {
  final MixpanelEventSender.Channel channel;
  final UsageEvent event;
  final JsonObject properties;

  public QueuedEvent(MixpanelEventSender.Channel channel, UsageEvent event, JsonObject properties) {
    this.channel = channel;
    this.event = event;
    this.properties = properties;
  }
}
