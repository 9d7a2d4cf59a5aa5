package com.talnolio.xrebel;

/**
 * How a session walk treats an object by its class.
 */
public interface ClassFilter {

  /**
   * Sized as a whole (with everything below it) and shown as one value, not walked into.
   */
  boolean hasCustomSerializer(Class<?> type);

  /**
   * Counted with its own size only; its fields are not walked.
   */
  boolean isSkipped(Class<?> type);

  long sizeOf(Object o);
}
