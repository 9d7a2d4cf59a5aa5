/*
 * Converts a captured throwable into its wire form, with a stack trace that continues past the
 * throwing code into the stacks where each enclosing collector context originated. The stack
 * segments are flattened into one array, and the last frame of each segment except the final one
 * is flagged as an async start, marking where execution crossed contexts. Causes are converted
 * recursively, each with only its own stack.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.ThrowableData;
import com.talnolio.xrebel.sdk.protocol.StackTraceElem;
import com.talnolio.xrebel.sdk.protocol.ThrowableDataWire;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ThrowableConverter implements ProtocolConverter {

  public ThrowableConverter() {
  }

  /**
   * currentContext must not be null, because its contextId is read after the loop even though the
   * loop itself stops on null.
   */
  public ThrowableDataWire convert(ThrowableData throwableData, CollectorContext currentContext) {
    List<StackTraceElement[]> stackTraces = new ArrayList<StackTraceElement[]>(1);
    stackTraces.add(throwableData.stackTrace);
    CollectorContext context = currentContext;
    // Walks from the current context up through its parents, appending each origin stack that is
    // set, so the throwable's own stack comes first and the outermost context's stack comes last.
    while (context != null) {
      if (context.getOriginStackStrace() != null) {
        stackTraces.add(context.getOriginStackStrace());
      }
      context = context.parentContext;
    }
    return createWire(throwableData, currentContext.contextId, stackTraces);
  }

  private ThrowableDataWire createWire(ThrowableData throwableData, UUID contextId, List<StackTraceElement[]> stackTraces) {
    // The cause shares the context id but gets only its own stack, so no origin stacks are
    // appended below it.
    return new ThrowableDataWire(
        throwableData.id.toString(),
        contextId.toString(),
        throwableData.shouldShowClassName ? throwableData.throwable.getClass().getName() : null,
        throwableData.throwable.getMessage(),
        throwableData.created,
        throwableData.cause != null ? createWire(throwableData.cause, contextId, Collections.singletonList(throwableData.cause.stackTrace)) : null,
        buildStackTrace(stackTraces));
  }

  private static StackTraceElem[] buildStackTrace(List<StackTraceElement[]> stackTraces) {
    StackTraceElem[] flatStackTrace = countElements(stackTraces);

    int i = 0;
    for (int j = 0; j < stackTraces.size(); j++) {
      StackTraceElement[] stackTrace = stackTraces.get(j);
      // Empty segments are skipped, so they add no frames and no async marker.
      if (stackTrace.length == 0) {
        continue;
      }

      copyElements(stackTrace, flatStackTrace, i);
      i += stackTrace.length;

      // For segments of lengths 3 and 2, frames 0 to 2 come from the first, frame 2 is flagged as
      // async start, and frames 3 to 4 come from the second and are not flagged.
      if (isAsyncBoundary(stackTraces, j)) {
        flatStackTrace[i - 1] = flatStackTrace[i - 1].withAsyncStart(true);
      }
    }

    return flatStackTrace;
  }

  private static void copyElements(StackTraceElement[] stackTrace, StackTraceElem[] flatStackTrace, int i) {
    int k = i;
    for (StackTraceElement traceElem : stackTrace) {
      flatStackTrace[k++] = new StackTraceElem(traceElem);
    }
  }

  private static StackTraceElem[] countElements(List<StackTraceElement[]> stackTraces) {
    int size = 0;
    for (StackTraceElement[] stackTrace : stackTraces) {
      size += stackTrace.length;
    }
    return new StackTraceElem[size];
  }

  private static boolean isAsyncBoundary(List<StackTraceElement[]> stackTraces, int i) {
    // Every segment except the last in the list counts as a boundary.
    return i < stackTraces.size() - 1;
  }

  @Override
  public Object toProtocolObject(Object object, CollectorContext currentContext) {
    return convert((ThrowableData) object, currentContext);
  }
}
