/*
 * Immutable value describing one frontend analytics event: its type, optional name, property map
 * and whether delivery is forced; the shorter constructors default forceDelivery to false and the
 * name to null.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.Map;

public class MixpanelEventFrontend {

  public final MixpanelEventType type;
  public final MixpanelEventName name;
  /**
   * Stored as passed in, not copied, so later changes the caller makes to the map are visible
   * here.
   */
  public final Map<String, Object> properties;
  public final boolean forceDelivery;

  public MixpanelEventFrontend(MixpanelEventType type, MixpanelEventName name,
      Map<String, Object> properties, boolean forceDelivery) {
    this.name = name;
    this.type = type;
    this.properties = properties;
    this.forceDelivery = forceDelivery;
  }

  public MixpanelEventFrontend(MixpanelEventType type, MixpanelEventName name,
      Map<String, Object> properties) {
    this(type, name, properties, false);
  }

  // event without a name
  public MixpanelEventFrontend(MixpanelEventType type, Map<String, Object> properties) {
    this(type, null, properties, false);
  }

}
