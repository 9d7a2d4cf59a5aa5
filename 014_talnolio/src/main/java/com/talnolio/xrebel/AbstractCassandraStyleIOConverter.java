/*
 * Helpers for IO query converters: findThrowableId links a recorded exception to a ThrowableData
 * id, and createSamplingInfo summarizes a query that was sampled more than once.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.ThrowableData;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.IOEventSamplingInfo;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.UUID;

public abstract class AbstractCassandraStyleIOConverter extends IOQueryConverter {

  private final Class<? extends IOQuery> queryClass;

  public AbstractCassandraStyleIOConverter(Class<? extends IOQuery> queryClass) {
    super(queryClass);
    this.queryClass = queryClass;
  }

  public Class<? extends IOQuery> getQueryClass() {
    return queryClass;
  }

  public static UUID findThrowableId(Throwable ex, RequestContext context) {
    if (ex != null) {
      for (ThrowableData throwable : context.getElementsRecursive(ThrowableData.class)) {
        // An identity match anywhere in a cause chain returns the id of that chain's head; a null
        // exception or no match gives null.
        for (ThrowableData t = throwable; t != null; t = t.cause) {
          if (t.throwable == ex) return throwable.id;
        }
      }
    }
    return null;
  }

  protected static IOEventSamplingInfo createSamplingInfo(IOQuery o) {
    int sampleCount = o.totalCount.get();
    // Null for a count of 0 or 1; a total no larger than this query's own duration or row count is
    // passed as null.
    if (sampleCount > 1) {
      long totDuration = o.totalDuration.get();
      int totRows = o.totalRows.get();
      return new IOEventSamplingInfo(
        sampleCount,
        totDuration > o.duration ? totDuration : null,
        totRows > o.numRowsProcessed ? totRows : null);
    } else {
      return null;
    }
  }
}
