package com.talnolio.xrebel.sdk.io.mongodb;

/**
 * The SPI for serializing MongoDB objects as JSON.
 */
public interface JSONSerializer {
  public String toJSON(Object object);
}
