/*
 * Immutable record of one thrown exception tied to a request id: its class, optional message, a
 * date value, its stack frames and an optional cause of the same type, so a cause chain forms a
 * linked list that ends at a null cause.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.UUID;

public class ThrowableDataWire {

  public final UUID id;

  public final UUID requestId;

  /**
   * Written under the JSON name "class", since class is a Java keyword and cannot name the field.
   */
  @JsonProperty("class")
  public final String clazz;

  @Nullable
  public final String message;

  public final long date;

  @Nullable
  public final ThrowableDataWire cause;

  public final StackTraceElem[] stack;

  @SuppressWarnings("unused")
  private ThrowableDataWire() {
    this.id = null;
    this.requestId = null;
    this.clazz = null;
    this.message = null;
    this.date = 0;
    this.cause = null;
    this.stack = null;
  }

  public ThrowableDataWire(UUID id, UUID requestId, String clazz, String message, long date, ThrowableDataWire cause, StackTraceElem[] stack) {
    this.id = id;
    this.requestId = requestId;
    this.clazz = clazz;
    this.message = message;
    this.date = date;
    this.cause = cause;
    this.stack = stack;
  }
}
