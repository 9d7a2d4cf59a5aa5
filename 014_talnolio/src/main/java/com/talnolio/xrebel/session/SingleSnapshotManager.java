/*
 * Holds at most one snapshot per manager. Each take releases the previous snapshot first, keeps
 * its resources, class-name registry and blacklist, and walks the session roots into a new child
 * memory block. An out-of-memory error or a crossed size threshold stores a failure response that
 * getUnavailableResponse later returns. loadSnapshot replaces the current snapshot with a
 * deserialized one.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.ReferenceFilter;
import com.talnolio.xrebel.FieldCache;
import com.talnolio.xrebel.ClassFilter;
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

public class SingleSnapshotManager implements SnapshotManager {

  private static final Logger logger = LoggerFactory.getLogger("Session");

  private final RebelConfiguration configuration;
  private final ClassFilter provider;
  private final MemManager memManager;
  private final StatsManager statsManager;

  /**
   * Null before the first success and while a take is running. Readers see either no snapshot or a
   * fully constructed one.
   */
  private volatile Snapshot currentSnapshot;
  /**
   * Starts as the generic unavailable reason and is replaced when a take fails.
   */
  private volatile SnapshotBrowsingUnavailableResponse unavailableResponse = new SnapshotBrowsingUnavailableResponse(SnapshotBrowsingUnavailableResponse.Reason.SNAPSHOT_IS_CURRENTLY_UNAVAILABLE);

  public SingleSnapshotManager(RebelConfiguration configuration, ClassFilter provider, MemManager memManager, StatsManager statsManager) {
    this.configuration = configuration;
    this.memManager = memManager;
    this.provider = provider;
    this.statsManager = statsManager;
  }

  @Override
  public Snapshot getCurrentSnapshot() {
    return currentSnapshot;
  }

  @Override
  public Snapshot getSnapshot(long id) {
    // read the volatile field once; another thread may replace it concurrently
    Snapshot s = currentSnapshot;
    return s != null && s.id == id ? s : null;
  }

  @Override
  public Snapshot takeSnapshot(ReferenceFilter rootClassFilter, Map<String, Object> rootFields) {
    // These carry state over from the previous snapshot. oldResourceList is released in finally
    // unless it has been handed to the new Snapshot.
    ResourceList oldResourceList = null;
    ClassNameRegistry oldClassNames = null;
    GraphBlacklist oldBlacklist = null;
    SinglePass sp = null;

    // Child block that receives the new graph. It is freed in finally unless ownership passes to
    // the Snapshot.
    MemManager v = memManager.createChild();
    try {
      long previousId = 0L;

      // The lock makes handing over the old snapshot atomic with respect to loadSnapshot. The old
      // snapshot is released before the new walk starts, so getCurrentSnapshot returns null during
      // the walk.
      synchronized (this) {
        if (currentSnapshot != null) {
          FlatGraph now = currentSnapshot.graph;
          oldResourceList = currentSnapshot.takeResources();
          oldBlacklist = currentSnapshot.blacklist;
          oldClassNames = now.classNames;

          // Holds the old graph's summed root sizes, not a snapshot id. It is computed from the
          // graph before release() is called on the old snapshot.
          previousId = Snapshot.sumRootSizes(new FlatNode(now, 0));
          currentSnapshot.release();
          currentSnapshot = null;
        }
        // Resets the reason, so a caller that finds no snapshot during this take gets the generic
        // reason rather than an earlier failure.
        unavailableResponse = new SnapshotBrowsingUnavailableResponse(SnapshotBrowsingUnavailableResponse.Reason.SNAPSHOT_IS_CURRENTLY_UNAVAILABLE);
      }

      SnapshotStats stats = new SnapshotStats(memManager, statsManager);

      // On the first take there is nothing to reuse, so a new registry and the default blacklist
      // are used.
      if (oldClassNames == null) {
        oldClassNames = new ClassNameRegistry();
      }
      if (oldBlacklist == null) {
        oldBlacklist = GraphBlacklist.DEFAULT;
      }

      sp = new SinglePass(
        configuration,
        oldBlacklist,
        rootClassFilter,
        provider,
        new FieldCache(configuration),
        v,
        oldClassNames
      );

      // Walks rootFields into block v and may throw SnapshotThresholdCrossed. The returned
      // blacklist is stored in the snapshot and seeds the next take.
      Pair<FlatGraph, GraphBlacklist> tuple = sp.run(rootFields);

      Snapshot snapshot = new Snapshot(v, oldResourceList, previousId, tuple.left, tuple.right);
      stats.snapshotTaken(snapshot, sp);
      snapshot.stats = stats;

      // Nulling both locals hands their ownership to the Snapshot, so finally frees nothing after
      // a successful take.
      oldResourceList = null; // don't release if all went fine
      v = null;

      currentSnapshot = snapshot;
      return snapshot;
    } catch (OutOfMemoryError e) {

      logger.warn("Unable to allocate enough memory for session snapshot.", e);
      // Reports -1 when the error struck before SinglePass was constructed.
      long accumulatedSize = sp == null ? -1 : sp.accumulatedSize;
      SnapshotOutOfMemoryResponse response = new SnapshotOutOfMemoryResponse(e, accumulatedSize);
      unavailableResponse = response;
      // Wraps the error so callers receive the response object built at the time of failure.
      throw new SnapshotOutOfMemoryException(response, e);
    } catch (SnapshotThresholdCrossed e) {
      logger.warn("Session size {} crossed snapshot threshold of {}, snapshot aborted.", e.runningTotal, e.maxSize);
      unavailableResponse = new SnapshotThresholdCrossedResponse(e, configuration);
      throw e;
    } finally {
      if (oldResourceList != null) oldResourceList.release();
      if (v != null) v.free();
    }
  }

  @Override
  public Snapshot loadSnapshot(OGStackSerialized stack) {
    // The loaded snapshot uses the stack's own memory manager, with no resources, a size value of
    // 0 and no blacklist. Any previous snapshot is released under the lock.
    FlatGraph flat = new FlatGraph(stack);

    SnapshotStats stats = new SnapshotStats(memManager, statsManager);
    Snapshot s = new Snapshot(stack.memManager, null, 0, flat, null);
    s.stats = stats;

    synchronized (this) {
      if (currentSnapshot != null) {
        currentSnapshot.release();
      }
      currentSnapshot = s;
    }
    return s;
  }

  @Override
  public SnapshotBrowsingUnavailableResponse getUnavailableResponse() {
    return unavailableResponse;
  }

}
