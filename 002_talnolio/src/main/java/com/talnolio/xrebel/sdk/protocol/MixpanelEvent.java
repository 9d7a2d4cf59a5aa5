/*
 * Named event with an optional map of properties; the one-argument constructor leaves properties
 * null rather than empty, so readers must check for null.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.Map;

public class MixpanelEvent {

    public final String name;

    public final Map<String, Object> properties;

    private MixpanelEvent() {
        this.name = null;
        this.properties = null;
    }

    public MixpanelEvent(String name) {
        this.name = name;
        this.properties = null;
    }

    public MixpanelEvent(String name, Map<String, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

}
