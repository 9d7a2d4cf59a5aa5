/*
 * Keeps the current session snapshot and a bounded cache of recent ones, and reports why browsing
 * is unavailable. takeSnapshot hands the current snapshot's reusable graph data, blacklist and
 * class names to a new SinglePass walk. It builds the Snapshot in a child memory manager and makes
 * it current. loadSnapshot makes a deserialized graph current. The cache is created on the first
 * cacheSnapshot call and releases the snapshots it removes. The instance lock guards taking over
 * the current snapshot and creating the cache, while the volatile fields let readers skip the
 * lock.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.ClassFilter;
import com.talnolio.xrebel.ReferenceFilter;
import com.talnolio.xrebel.FieldCache;
import com.talnolio.xrebel.bundled.com.google.common.cache.Cache;
import com.talnolio.xrebel.bundled.com.google.common.cache.CacheBuilder;
import com.talnolio.xrebel.bundled.com.google.common.cache.RemovalListener;
import com.talnolio.xrebel.bundled.com.google.common.cache.RemovalNotification;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.objectgraph.flat.FlatGraph;
import com.talnolio.xrebel.objectgraph.flat.FlatNode;
import com.talnolio.xrebel.objectgraph.flat.GraphBlacklist;
import com.talnolio.xrebel.objectgraph.flat.OGStackSerialized;
import com.talnolio.xrebel.objectgraph.flat.ResourceList;
import com.talnolio.xrebel.objectgraph.flat.SinglePass;
import com.talnolio.xrebel.objectgraph.flat.SnapshotThresholdCrossed;
import com.talnolio.xrebel.og.flat.newrepr.ClassNameRegistry;
import com.talnolio.xrebel.sdk.session.SnapshotBrowsingUnavailableResponse;
import com.talnolio.xrebel.sdk.session.SnapshotOutOfMemoryResponse;
import com.talnolio.xrebel.sdk.session.SnapshotStats;
import com.talnolio.xrebel.sdk.session.SnapshotThresholdCrossedResponse;
import com.talnolio.xrebel.stats.StatsManager;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Used to keep session snapshots.
 */
public class SnapshotStore implements SnapshotManager {
  private static final Logger log = LoggerFactory.getLogger("Session");

  private final RebelConfiguration config;
  private final ClassFilter snapshotSettings;
  private final MemManager memManager;
  private final StatsManager statsManager;
  /**
   * Volatile because the cache is created lazily under the lock but read without it in
   * getSnapshot(long).
   */
  private volatile Cache<Long, Snapshot> snapshotCache;
  /**
   * Cleared under the lock when a new walk starts, so each snapshot's data is taken over by at
   * most one later walk.
   */
  private volatile Snapshot currentSnapshot;
  /**
   * Reset at the start of every takeSnapshot and replaced on out-of-memory or threshold failures;
   * a successful walk leaves it as reset.
   */
  private volatile SnapshotBrowsingUnavailableResponse browsingStatus = new SnapshotBrowsingUnavailableResponse(SnapshotBrowsingUnavailableResponse.Reason.SNAPSHOT_IS_CURRENTLY_UNAVAILABLE);

  public SnapshotStore(RebelConfiguration config, ClassFilter snapshotSettings, MemManager memManager, StatsManager statsManager) {
    this.config = config;
    this.memManager = memManager;
    this.snapshotSettings = snapshotSettings;
    this.statsManager = statsManager;

    // the cache is created lazily
    snapshotCache = null;
  }

  /* (non-Javadoc)
   * @see com.talnolio.xrebel.session.SnapshotManager#getCurrentSnapshot()
   */
  @Override
  public Snapshot getCurrentSnapshot() {
    return currentSnapshot;
  }

  /* (non-Javadoc)
   * @see com.talnolio.xrebel.session.SnapshotManager#getSnapshot(long)
   */
  @Override
  public Snapshot getSnapshot(long id) {
    // Null until the first snapshot is cached, so lookups before that return null.
    if (snapshotCache != null) {
      return snapshotCache.getIfPresent(id);
    } else {
      return null;
    }
  }

  /* (non-Javadoc)
   * @see com.talnolio.xrebel.session.SnapshotManager#takeSnapshot(com.talnolio.xrebel.ReferenceFilter, java.util.Map)
   */
  @Override
  public Snapshot takeSnapshot(ReferenceFilter root, Map<String, Object> attributes) {
    // oldFlatData and newMemManager belong to this call until the snapshot is built. The finally
    // block releases whichever is still set, so both are nulled on success to hand them to the
    // Snapshot.
    ResourceList oldFlatData = null;
    ClassNameRegistry classLookup = null;
    GraphBlacklist options = null;
    // The walk allocates into a child of the store's memory manager, so a failed walk is freed in
    // one call.
    MemManager newMemManager = memManager.createChild();
    SinglePass pass = null;

    try {
      long baseSize = 0;
      synchronized (this) {
        if (currentSnapshot != null) {
          // take anything that's reusable
          FlatGraph graph = currentSnapshot.graph;
          oldFlatData = currentSnapshot.takeResources();
          options = currentSnapshot.blacklist;
          classLookup = graph.classNames;
          // The old root total becomes the baseline for the new snapshot's size delta; with no
          // previous snapshot it stays 0.
          baseSize = Snapshot.sumRootSizes(new FlatNode(graph, 0));

          // one time use, avoid reuse in future snapshots!
          currentSnapshot = null;
        }

        // unset session status msg
        browsingStatus = new SnapshotBrowsingUnavailableResponse(SnapshotBrowsingUnavailableResponse.Reason.SNAPSHOT_IS_CURRENTLY_UNAVAILABLE);
      }

      // start creating a new snapshot now, re-use some things from the previous if available
      SnapshotStats stats = new SnapshotStats(memManager, statsManager);

      // Without a previous snapshot, a fresh class name registry and the default blacklist are
      // used.
      if (classLookup == null) {
        classLookup = new ClassNameRegistry();
      }

      if (options == null) {
        options = GraphBlacklist.DEFAULT;
      }

      pass = new SinglePass(config, options, root, snapshotSettings, new FieldCache(config), newMemManager, classLookup);

      // May throw SnapshotThresholdCrossed or OutOfMemoryError; either way the finally block frees
      // the child memory and the old resources.
      Pair<FlatGraph, GraphBlacklist> snapshotResult = pass.run(attributes);
      Snapshot snapshot = new Snapshot(newMemManager, oldFlatData, baseSize, snapshotResult.left, snapshotResult.right);
      stats.snapshotTaken(snapshot, pass);
      snapshot.stats = stats;

      // commit to snapshot
      oldFlatData = null;
      // Nulling these hands ownership to the snapshot, so the finally block frees nothing.
      newMemManager = null;
      currentSnapshot = snapshot;
      cacheSnapshot(currentSnapshot);
      return snapshot;
    } catch (OutOfMemoryError e) {
      log.warn("Unable to allocate enough memory for session snapshot.", e);

      // -1 when the walk was never created.
      long snapshotSize = pass == null ? -1 : pass.accumulatedSize;
      SnapshotOutOfMemoryResponse response = new SnapshotOutOfMemoryResponse(e, snapshotSize);
      browsingStatus = response;
      throw new SnapshotOutOfMemoryException(response, e);
    } catch (SnapshotThresholdCrossed e) {
      log.warn("Session size {} crossed snapshot threshold of {}, snapshot aborted.", e.runningTotal, e.maxSize);

      browsingStatus = new SnapshotThresholdCrossedResponse(e, config);

      // Rethrown unchanged after the status is recorded.
      throw e;
    } finally {
      if (oldFlatData != null) {
        oldFlatData.release();
      }

      if (newMemManager != null) {
        newMemManager.free();
      }
    }
  }

  /* (non-Javadoc)
   * @see com.talnolio.xrebel.session.SnapshotManager#loadSnapshot(com.talnolio.xrebel.objectgraph.flat.OGStackSerialized)
   */
  @Override
  public Snapshot loadSnapshot(OGStackSerialized serializedStack) {
    // Wraps a deserialized graph in a snapshot with no previous data, so its size delta is 0. The
    // snapshot uses the serialized graph's own memory manager.
    FlatGraph stackData = new FlatGraph(serializedStack);

    SnapshotStats stats = new SnapshotStats(memManager, statsManager);
    Snapshot snapshot = new Snapshot(serializedStack.memManager, null, 0, stackData, null);
    snapshot.stats = stats;

    synchronized (this) {
      currentSnapshot = snapshot;
      cacheSnapshot(currentSnapshot);
    }
    return snapshot;
  }

  /**
   * Synchronized so the cache is created once, even though takeSnapshot calls this outside its own
   * locked block.
   */
  private synchronized void cacheSnapshot(Snapshot snapshot) {
    if (snapshotCache == null) {
      createCache();
    }

    snapshotCache.put(snapshot.id, snapshot);
  }

  private void createCache() {
    // a snapshot expires when it has not been accessed within the expiry period
    this.snapshotCache = CacheBuilder.newBuilder().expireAfterAccess(config.sessionSnapshotExpires, TimeUnit.MILLISECONDS).maximumSize(config.snapshotsPerSession).removalListener(new RemovalListener<Long, Snapshot>() {
      @Override
      public void onRemoval(RemovalNotification<Long, Snapshot> notification) {
        // Every removal releases the removed snapshot.
        notification.getValue().release();
      }
    }).build();
  }

  /* (non-Javadoc)
   * @see com.talnolio.xrebel.session.SnapshotManager#getUnavailableResponse()
   */
  @Override
  public SnapshotBrowsingUnavailableResponse getUnavailableResponse() {
    return browsingStatus;
  }

}
