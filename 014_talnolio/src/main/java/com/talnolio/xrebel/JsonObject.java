package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonProcessingException;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;

/**
 * A JSON object built up with put; toString gives its JSON text. Values may be strings, numbers,
 * booleans, enums, lists or other JSON objects.
 */
public class JsonObject extends LinkedHashMap<String, Object> {

  private static final long serialVersionUID = 1L;

  /**
   * Shared by all instances; ObjectMapper writes are thread-safe once configured.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Override
  public String toString() {
    try {
      // Keys come out in the order they were put.
      return MAPPER.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      // toString cannot throw checked exceptions, so a write failure surfaces unchecked.
      throw new IllegalStateException("Cannot write JSON", e);
    }
  }
}
