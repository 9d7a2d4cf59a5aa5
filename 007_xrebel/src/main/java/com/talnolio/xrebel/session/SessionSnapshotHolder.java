/*
 * Keeps one current Snapshot per session and replaces it whenever a snapshot is taken or loaded.
 * takeSnapshot first detaches the previous snapshot under the instance lock, keeping its stored
 * memory, flat config, class-name registry and total size. It then runs a SinglePass into a child
 * MemManager, reusing the config and registry, and hands the old store and size to the new
 * Snapshot. On out-of-memory or a crossed size threshold, it records in unavailableResponse why no
 * snapshot exists, and callers return that in place of a snapshot. loadSnapshot installs a
 * snapshot rebuilt from a serialized stack and releases the previous one.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.ObjectPredicate;
import com.talnolio.xrebel.ObjectSizer;
import com.talnolio.xrebel.ReflectiveFieldCache;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.objgraph.flat.FlatConfig;
import com.talnolio.xrebel.objgraph.flat.FlatGraph;
import com.talnolio.xrebel.objgraph.flat.FlatNode;
import com.talnolio.xrebel.objgraph.flat.FlatObjectStore;
import com.talnolio.xrebel.objgraph.flat.OGStackSerialized;
import com.talnolio.xrebel.objgraph.flat.SinglePass;
import com.talnolio.xrebel.objectgraph.flat.SnapshotThresholdCrossed;
import com.talnolio.xrebel.og.flat.newrepr.ClassNameRegistry;
import com.talnolio.xrebel.sdk.session.SnapshotBrowsingUnavailableResponse;
import com.talnolio.xrebel.sdk.session.SnapshotOutOfMemoryResponse;
import com.talnolio.xrebel.sdk.session.SnapshotStats;
import com.talnolio.xrebel.sdk.session.SnapshotThresholdCrossedResponse;
import com.talnolio.xrebel.stats.StatsManager;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.Map;

public class SessionSnapshotHolder {

  private static final Logger log = LoggerFactory.getLogger("Session");

  private final RebelConfiguration configuration;
  private final ObjectSizer sessionSettings;
  private final MemManager memManager;
  private final sun.misc.Unsafe unsafe;
  private final StatsManager statsManager;

  /**
   * Volatile so that getSnapshot, which takes no lock, sees the snapshot published at the end of
   * takeSnapshot, which is also assigned outside the lock.
   */
  private volatile Snapshot currentSnapshot;
  /**
   * Replaced at the start of every takeSnapshot and again on its failures; callers read it
   * directly whenever getSnapshot returns null.
   */
  public volatile SnapshotBrowsingUnavailableResponse unavailableResponse = new SnapshotBrowsingUnavailableResponse(
      SnapshotBrowsingUnavailableResponse.Reason.SNAPSHOT_IS_CURRENTLY_UNAVAILABLE);

  public SessionSnapshotHolder(RebelConfiguration configuration, ObjectSizer sessionSettings, MemManager memManager,
                               sun.misc.Unsafe unsafe, StatsManager statsManager) {
    this.configuration = configuration;
    this.memManager = memManager;
    this.sessionSettings = sessionSettings;
    this.unsafe = unsafe;
    this.statsManager = statsManager;
  }

  public Snapshot getSnapshot() {
    return currentSnapshot;
  }

  public Snapshot takeSnapshot(ObjectPredicate filter, Map<String, Object> sessionAttributes) {

    // The child manager owns the new snapshot's memory; the finally block frees it unless
    // ownership has passed to the new Snapshot.
    FlatObjectStore paxStore = null; MemManager myMemManager = memManager.createChild();
    FlatConfig paxConfig = null;
    ClassNameRegistry paxClassNames = null;
    SinglePass pass = null;

    try {
      long paxTotalSize = 0;
      // Detaching the previous snapshot and resetting the response happen atomically with respect
      // to loadSnapshot; the expensive pass below runs outside the lock.
      synchronized (this) {
        if (currentSnapshot != null) {
          FlatGraph g = getSnapshot().flatHeap;

          paxStore = getSnapshot().buildMemory();
          paxConfig = getSnapshot().roots;
          paxClassNames = g.reprs.classNames;
          // Total size of the previous graph, summed from its root node 0.
          paxTotalSize = Snapshot.sumSizes(new FlatNode(g, 0));

          // Only caches are released, not the whole snapshot, because its memory store was just
          // taken over via buildMemory.
          getSnapshot().releaseCaches();

          // Cleared before the new pass runs, so concurrent readers get null and fall back to
          // unavailableResponse rather than a half-dismantled snapshot.
          currentSnapshot = null;
        }
        unavailableResponse = new SnapshotBrowsingUnavailableResponse(
            SnapshotBrowsingUnavailableResponse.Reason.SNAPSHOT_IS_CURRENTLY_UNAVAILABLE);
      }

      Snapshot snapshot = null;

      SnapshotStats stats = new SnapshotStats(memManager, statsManager);

      if (paxClassNames == null) {
        paxClassNames = new ClassNameRegistry();
      }
      if (paxConfig == null) {
        // no previous snapshot to reuse the configuration from
        paxConfig = FlatConfig.DEFAULT;
      }

      pass = new SinglePass(configuration, paxConfig, filter, sessionSettings, new ReflectiveFieldCache(configuration), myMemManager, paxClassNames, unsafe);

      // The returned config is stored as the new snapshot's roots, which the next takeSnapshot
      // reuses.
      Pair<FlatGraph, FlatConfig> p = pass.snapshot(sessionAttributes);

      snapshot = new Snapshot(myMemManager, paxStore, paxTotalSize, p.left, p.right);
      stats.snapshotTaken(snapshot, pass);
      snapshot.stats = stats;
      // Nulled so the finally block neither flushes nor frees resources now owned by the new
      // Snapshot.
      paxStore = null;
      myMemManager = null;

      currentSnapshot = snapshot;

      return snapshot;
    } catch (OutOfMemoryError oom) {
      log.warn("Unable to allocate enough memory for session snapshot.", oom);
      // -1 when memory ran out before the SinglePass was constructed.
      long currentMemSize = pass == null ? -1 : pass.totalSize;
      SnapshotOutOfMemoryResponse resp = new SnapshotOutOfMemoryResponse(oom, currentMemSize);
      unavailableResponse = resp;
      throw new SnapshotOutOfMemoryException(resp, oom);
    } catch (SnapshotThresholdCrossed stc) {
      log.warn("Session size {} crossed snapshot threshold of {}, snapshot aborted.", stc.runningTotal, stc.maxSize);
      unavailableResponse = new SnapshotThresholdCrossedResponse(stc, configuration);
      // Rethrown unchanged after recording the response, so callers still see the failure.
      throw stc;
    } finally {
      // Runs only on failure paths: the previous snapshot's store is flushed and the child memory
      // freed, and the previous snapshot is not restored.
      if (paxStore != null)
        paxStore.flush();

      if (myMemManager != null)
        myMemManager.free();
    }
  }

  public Snapshot loadSnapshot(OGStackSerialized ser) {
    FlatGraph d = new FlatGraph(ser);
    SnapshotStats stats = new SnapshotStats(memManager, statsManager);

    // A loaded snapshot has no predecessor store, a previous size of zero and no root config, and
    // its memory belongs to the serialized stack's manager.
    Snapshot snapshot = new Snapshot(ser.memManager, null, 0, d, null);
    snapshot.stats = stats;

    synchronized (this) {
      // A full release here, unlike takeSnapshot, because nothing from the old snapshot is reused.
      if (currentSnapshot != null)
        getSnapshot().release();

      currentSnapshot = snapshot;
    }

    return snapshot;
  }
}
