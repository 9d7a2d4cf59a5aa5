/*
 * Base for descriptions of what started a captured request, with the type property choosing the
 * subclass when JSON is read. Subclasses pass their own SourceInfoType to the constructor and
 * override labelString to give a short display label. RequestDataWire.toString prints that label.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
  use = JsonTypeInfo.Id.NAME,
  property = "type",
  include = JsonTypeInfo.As.EXISTING_PROPERTY,
  visible = true
)
@JsonSubTypes({
  // Each SourceInfoType constant maps to exactly one class under the same name.
  @JsonSubTypes.Type(value = HttpQueryInfo.class, name = "http"),
  @JsonSubTypes.Type(value = QuartzInfo.class, name = "quartz"),
  @JsonSubTypes.Type(value = JmsInfo.class, name = "jms"),
  @JsonSubTypes.Type(value = UnidentifiedSourceInfo.class, name = "unidentified"),
  @JsonSubTypes.Type(value = ScheduledTaskInfo.class, name = "scheduler"),
  @JsonSubTypes.Type(value = RabbitMessageInfo.class, name = "rabbitmq"),
  @JsonSubTypes.Type(value = CustomEndpointInfo.class, name = "custom"),
})
public class SourceInfo {

    public enum SourceInfoType {
        http, quartz, jms, unidentified, scheduler, rabbitmq, custom
    }

    /**
     * Type of trace (http, quartz, jms).
     */
    public final SourceInfoType type;

    protected SourceInfo() {
        type = null;
    }

    public SourceInfo(SourceInfoType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "SourceInfo [type=" + type + "]";
    }

    /**
     * @return a label for this source, null by default
     */
    public String labelString() {
        // Subclasses without an override, such as RabbitMessageInfo, also label themselves null.
        return null;
    }

}
