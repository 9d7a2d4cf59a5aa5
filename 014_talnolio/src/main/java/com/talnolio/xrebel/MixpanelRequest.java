package com.talnolio.xrebel;

import java.util.Map;

/**
 * The JSON object of one analytics message or of its properties; built from a property map that
 * may be null.
 */
public class MixpanelRequest extends JsonObject {

  private static final long serialVersionUID = 1L;

  public MixpanelRequest(Map<String, Object> properties) {
    // A null map gives an empty object; the entries are copied, not shared.
    if (properties != null) {
      putAll(properties);
    }
  }
}
