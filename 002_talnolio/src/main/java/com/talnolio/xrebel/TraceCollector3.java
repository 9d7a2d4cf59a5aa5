/*
 * Merge filter that records the context ids it has seen. A context is reported as already merged
 * from the second query for its id onward.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.async.AsyncCollectorContext;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TraceCollector3 implements AsyncContextFilter {

  private Set<UUID> seenContextIds = new HashSet<UUID>(2);

  @Override
  public boolean wasAlreadyMerged(AsyncCollectorContext context) {
    // Identity is based on contextId, so distinct context objects that share an id count as
    // duplicates.
    if (seenContextIds.contains(context.contextId)) {
      return true;
    } else {
      seenContextIds.add(context.contextId);
      return false;
    }
  }

}
