/*
 * Value holder for a queued event: type, optional name, property map and immediate flag, read
 * directly through package-private final fields. The map is stored as passed, not copied; the
 * three-argument constructor sets immediate to false.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.protocol.MixpanelEventName;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventType;

import java.util.Map;

public class LicenseEvent {
  final MixpanelEventType type;
  final MixpanelEventName name;
  final Map<String, Object> properties;
  final boolean immediate;

  public LicenseEvent(MixpanelEventType type, MixpanelEventName name, Map<String, Object> properties) {
    this(type, name, properties, false);
  }

  public LicenseEvent(MixpanelEventType type, MixpanelEventName name, Map<String, Object> properties, boolean immediate) {
    this.type = type;
    this.name = name;
    this.properties = properties;
    this.immediate = immediate;
  }
}
