package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.async.AsyncCollectorContext;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Remembers the async contexts it has seen.
 */
public class AsyncContextDeduplicator implements AsyncCollectorFilter {

  /**
   * Not synchronized; ids are never removed, so the set grows with each new context.
   */
  private Set<UUID> contextIds = new HashSet<UUID>(2);

  @Override
  public boolean accepts(AsyncCollectorContext c) {
    // The first time a context is seen it is noted and rejected.
    // Any later time it is accepted.
    boolean rv = false;
    // A context passes only from its second appearance on.
    if (contextIds.contains(c.contextId)) {
      rv = true;
    } else {
      contextIds.add(c.contextId);
    }
    return rv;
  }

}
