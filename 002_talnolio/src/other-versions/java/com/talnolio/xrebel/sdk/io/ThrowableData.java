package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.UUID;

/** Represents a single collected throwable */
public class ThrowableData {
  /**
   * id and created are set at construction, so each instance gets a new id and the time it was
   * built.
   */
  public final UUID id = UUIDProvider.generate();
  public final Throwable throwable;
  public final ThrowableData cause; // may be null
  public final StackTraceElement[] stackTrace;
  /** Time at which this data was created */
  public final long created = System.currentTimeMillis();
  public final boolean shouldShowClassName;

  public ThrowableData(Throwable throwable, ThrowableData cause, StackTraceElement[] stackTrace, boolean shouldShowClassName) {
    this.throwable = throwable;
    this.cause = cause;
    this.stackTrace = stackTrace;
    this.shouldShowClassName = shouldShowClassName;
  }

  @Override
  public String toString() {
    // Concatenation with "" prints "null" instead of throwing when throwable is null.
    return throwable + "";
  }
}
