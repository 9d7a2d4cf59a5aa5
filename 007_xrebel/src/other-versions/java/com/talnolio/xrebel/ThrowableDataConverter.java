/*
 * Converts a captured throwable into its wire form, extending its stack with the origin stack of
 * each enclosing collector context so that a chain across async boundaries reads as one stack. The
 * throwable's own frames come first, then the contexts from innermost outward. The last frame of
 * each non-empty segment that is followed by another segment is flagged as an async start. Causes
 * are converted recursively with only their own frames.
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

public class ThrowableDataConverter implements ProtocolConverter {
  public ThrowableDataWire convert(ThrowableData data, CollectorContext context) {
    // most nested contexts are first
    List<StackTraceElement[]> stackTraces = new ArrayList<>(1);
    stackTraces.add(data.stackTrace);

    // Contexts with no origin stack are skipped.
    for (CollectorContext cur = context; cur != null; cur = cur.parentContext) {
      if (cur.getOriginStackStrace() != null) {
        stackTraces.add(cur.getOriginStackStrace());
      }
    }

    return buildWire(data, context.contextId, stackTraces);
  }

  /**
   * The class name is sent only when shouldShowClassName is set; a cause shares this contextId.
   */
  private ThrowableDataWire buildWire(ThrowableData data, UUID contextId, List<StackTraceElement[]> stackTraces) {
    return new ThrowableDataWire(
      data.id.toString(), contextId.toString(),
      data.shouldShowClassName ? data.throwable.getClass().getName() : null,
      data.throwable.getMessage(),
      data.created,
      data.cause != null ? buildWire(
        data.cause, contextId,
        Collections.singletonList(data.cause.stackTrace)
      ) : null,
      mergeStackTraces(stackTraces)
    );
  }

  /**
   * Example: segments of 3, 0 and 2 frames fill a 5-slot array. Frames 0 to 2 come first and frame
   * 2 is flagged, the empty segment is skipped, and frames 3 and 4 follow unflagged because they
   * form the last segment.
   */
  private static StackTraceElem[] mergeStackTraces(List<StackTraceElement[]> stackTraces) {
    final StackTraceElem[] stackArray = countElements(stackTraces);
    int offset = 0;
    for (int i = 0; i < stackTraces.size(); i++) {
      final StackTraceElement[] stackTrace = stackTraces.get(i);

      if (stackTrace.length == 0) {
        continue; // no stack to copy
      }

      copyElements(stackTrace, stackArray, offset);
      offset += stackTrace.length;

      if (hasNextTrace(stackTraces, i)) {
        // The element is replaced by what withAsyncStart returns.
        stackArray[offset - 1] = stackArray[offset - 1].withAsyncStart(true);
      }
    }
    return stackArray;
  }

  private static void copyElements(StackTraceElement[] stackTrace, StackTraceElem[] merged, int offset) {
    int index = offset;
    for (StackTraceElement e : stackTrace) {
      merged[index++] = new StackTraceElem(e);
    }
  }

  private static StackTraceElem[] countElements(List<StackTraceElement[]> stackTraces) {
    int count = 0;
    for (StackTraceElement[] stack : stackTraces) {
      count += stack.length;
    }
    return new StackTraceElem[count];
  }

  private static boolean hasNextTrace(List<StackTraceElement[]> stackTraces, int i) {
    return i < stackTraces.size() - 1;
  }

  @Override
  public Object toProtocolObject(Object result, CollectorContext collectorContext) {
    return convert((ThrowableData) result, collectorContext);
  }
}
