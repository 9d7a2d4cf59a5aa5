/*
 * Writes a ValidationError as a JSON object with "field" and "error" string members, substituting
 * an empty string for a null value so both keys are always present.
 */
package com.talnolio.xrebel.sdk.wire;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.JsonSerializer;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class ValidationErrorSerializer extends JsonSerializer<ValidationError> {
  @Override
  public void serialize(ValidationError value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
    jgen.writeStartObject();
    jgen.writeStringField("field", coalesce(value.field, ""));
    jgen.writeStringField("error", coalesce(value.error, ""));
    jgen.writeEndObject();
  }

  /**
   * Returns the first non-null argument, or null when all are null or none are given; the trailing
   * "" at both call sites keeps the result non-null.
   */
  private static String coalesce(String... strings) {
    for (String s : strings) {
      if (s != null) {
        return s;
      }
    }

    return null;
  }
}
