package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.ThrowableData;
import com.talnolio.xrebel.sdk.protocol.io.IOEventSamplingInfo;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.UUID;

/**
 * Base of the converters that turn one kind of collected IO query into its protocol event;
 * IOProtocolConverter picks the converter by the query class given here.
 */
public abstract class IOQueryConverter implements ProtocolConverter {

  private final Class<? extends IOQuery> queryType;

  protected IOQueryConverter(Class<? extends IOQuery> queryType) {
    this.queryType = queryType;
  }

  public Class<? extends IOQuery> getQueryType() {
    return queryType;
  }

  /**
   * The id of the throwable recorded in the request whose cause chain holds this very instance,
   * or null.
   */
  public static UUID getThrowableId(Throwable ex, RequestContext context) {
    // A null throwable returns null without walking the request.
    if (ex != null) {
      for (ThrowableData throwable : context.getElementsRecursive(ThrowableData.class)) {
        for (ThrowableData t = throwable; t != null; t = t.cause) {
          // Matched by identity, so an equal but distinct throwable does not match. The id is that
          // of the recorded top throwable: if A is recorded with cause B and ex is B, A's id is
          // returned.
          if (t.throwable == ex) return throwable.id;
        }
      }
    }
    return null;
  }

  /**
   * Only a query that stands for more than one call gets sampling info; the totals are sent only
   * where they exceed the single call's values.
   */
  protected static IOEventSamplingInfo getSamplingInfo(IOQuery query) {
    int sampleCount = query.totalCount.get();
    // A count of 1 or 0 gives no sampling info.
    if (sampleCount > 1) {
      long totalDuration = query.totalDuration.get();
      int totalRows = query.totalRows.get();
      // Example: 3 calls, totalDuration 90, duration 30, so 90 is sent. With totalRows 5 and
      // numRowsProcessed 5, rows are sent as null.
      return new IOEventSamplingInfo(
          sampleCount,
          totalDuration > query.duration ? totalDuration : null,
          totalRows > query.numRowsProcessed ? totalRows : null);
    }
    return null;
  }
}
