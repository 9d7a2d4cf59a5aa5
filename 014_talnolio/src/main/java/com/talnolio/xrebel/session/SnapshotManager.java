/*
 * Contract for the per-session snapshot holders that SessionManager caches. Lookups return null
 * when nothing matches, and getUnavailableResponse gives the reason a snapshot is missing.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.ReferenceFilter;
import com.talnolio.xrebel.objectgraph.flat.OGStackSerialized;
import com.talnolio.xrebel.sdk.session.SnapshotBrowsingUnavailableResponse;

import java.util.Map;

public interface SnapshotManager {
  @Nullable
  Snapshot getCurrentSnapshot();

  @Nullable
  Snapshot getSnapshot(long id);

  Snapshot takeSnapshot(ReferenceFilter rootClassFilter, Map<String, Object> rootFields);

  Snapshot loadSnapshot(OGStackSerialized stack);

  SnapshotBrowsingUnavailableResponse getUnavailableResponse();
}
