/*
 * Immutable record of one event that carries a timestamp, a probe context, optional thread,
 * sequence, stack, status and UUID fields, and a nested list of child events that forms a tree.
 * Every field is public and final, so readers access the fields directly.
 */
package com.talnolio.xhub.xrprotocol;

import com.talnolio.xhub.xrprotocol.stack.StackFrame;
import com.talnolio.xhub.xrprotocol.stack.StackTrace;
import com.talnolio.xrebel.ProbeContext;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.List;
import java.util.UUID;

public class Event {

  public final long timestamp;
  public final ProbeContext context;

  @Nullable
  public final Long threadId;
  @Nullable
  public final Long sequence;

  @Nullable
  public final StackFrame[] stackFrames;
  @Nullable
  public final int[] stackIndexes;
  @Nullable
  public final StackTrace stackTrace;
  /**
   * The given event's children for the event tree, if any.
   */
  @Nullable
  public final List<Event> children;
  public final UUID eventId;
  @Nullable
  public final UUID traceId;
  @Nullable
  public final UUID parentId;
  @Nullable
  public final Integer statusCode;
  @Nullable
  public final Boolean failed;

  /**
   * This sole constructor is private and sets every field to null or zero, so populated instances
   * can only come from reflective field writes, such as a JSON mapper's.
   */
  private Event() {
    statusCode = null;
    eventId = null;
    timestamp = 0;
    context = null;
    threadId = null;
    sequence = null;
    stackFrames = null;
    stackTrace = null;
    children = null;
    failed = null;
    parentId = null;
    traceId = null;
    stackIndexes = null;
  }
}
