/*
 * Immutable event record made of a type, an optional name, a property map and a flag that forces
 * delivery. The shorter constructors chain to the full one, with forceDelivery defaulting to false
 * and, in the two-argument form, the name left null.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.Map;

public class MixpanelEventFrontend {

  public final MixpanelEventType type;
  public final MixpanelEventName name;
  public final Map<String, Object> properties;
  public final boolean forceDelivery;

  /**
   * Leaves every reference null and forceDelivery false.
   */
  public MixpanelEventFrontend() {
    this.name = null;
    this.type = null;
    this.properties = null;
    this.forceDelivery = false;
  }

  public MixpanelEventFrontend(MixpanelEventType type, MixpanelEventName name, Map<String, Object> properties, boolean forceDelivery) {
    this.name = name;
    this.type = type;
    this.properties = properties;
    this.forceDelivery = forceDelivery;
  }

  public MixpanelEventFrontend(MixpanelEventType type, MixpanelEventName name, Map<String, Object> properties) {
    this(type, name, properties, false);
  }

  public MixpanelEventFrontend(MixpanelEventType type, Map<String, Object> properties) {
    this(type, null, properties, false);
  }
}
