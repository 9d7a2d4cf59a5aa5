/*
 * Guice singleton that serves session snapshots to the UI. Each session key maps to its own
 * SessionSnapshotHolder in an expiring cache, and the holder takes or loads the snapshot.
 * SnapshotTreeBuilder turns the snapshot into TreeElement lists, which are capped at the
 * configured UI object limit. The blacklist is loaded once at construction and wrapped in a
 * GraphObjectFilter used for traversal, for marking loaded stacks and for wrapping sessions. Tree
 * queries check that the caller's snapshot id still matches the holder's current snapshot, and
 * readSerializedStack decodes a stack into a child memory manager that passes to the result.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.FilteredObjectMarker;
import com.talnolio.xrebel.GraphObjectFilter;
import com.talnolio.xrebel.ObjectSizer;
import com.talnolio.xrebel.ServletRequestReflector;
import com.talnolio.xrebel.SessionSnapshot;
import com.talnolio.xrebel.StreamUtils;
import com.talnolio.xrebel.bundled.com.google.common.cache.Cache;
import com.talnolio.xrebel.bundled.com.google.common.cache.CacheBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.unsafe.MemContext;
import com.talnolio.xrebel.memblock.unsafe.UnsafeMemManager;
import com.talnolio.xrebel.objgraph.flat.OGStackSerialized;
import com.talnolio.xrebel.flat.traversal.Search;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;
import com.talnolio.xrebel.sdk.session.SnapshotTakenResponse;
import com.talnolio.xrebel.sdk.session.SnapshotUpdateResponse;
import com.talnolio.xrebel.sdk.session.TreeElement;
import com.talnolio.xrebel.sdk.unsafe.UnsafeProvider;
import com.talnolio.xrebel.stats.StatsManager;
import com.talnolio.xrebel.util.filters.BlacklistFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@Singleton
public class SnapshotSessionService implements SessionSnapshotApi{

  private static final Logger log = LoggerFactory.getLogger("Session");
  private final RebelConfiguration config;
  private final ObjectSizer sessionSettings;
  private final MemManager memManager;
  private final UnsafeProvider unsafeProvider;
  private final StatsManager statsManager;
  private final GraphObjectFilter blacklistFilter;

  /**
   * Created lazily inside the synchronized getSnapshotHolder, because its expiry comes from
   * configuration.
   */
  private volatile Cache<Object, SessionSnapshotHolder> snapshotCache;

  @Inject
  public SnapshotSessionService(RebelConfiguration config, ObjectSizer sessionSettings, MemManager memManager,
                                UnsafeProvider unsafeProvider, StatsManager statsManager) {
    this.config = config;
    this.sessionSettings = sessionSettings;
    this.memManager = memManager;
    this.unsafeProvider = unsafeProvider;
    this.statsManager = statsManager;
    this.snapshotCache = null;

    // Loaded once; if reading the blacklist fails, loadBlacklist logs the error and an empty list
    // is used.
    blacklistFilter = new GraphObjectFilter(new BlacklistFilter(loadBlacklist()));
  }

  public SnapshotTakenResponse takeSnapshot(final SnapshotDetails details) {
    SessionSnapshotHolder snapshotHolder = getSnapshotHolder(details);
    Snapshot snapshot = snapshotHolder.takeSnapshot(blacklistFilter, details.getAttributes());

    SnapshotTreeBuilder treeBuilder = new SnapshotTreeBuilder(snapshot);
    // Root node id 0 with page -1, the same value expandNode uses for an id without a page suffix.
    List<TreeElement> rootElements = treeBuilder.getChildren(0, -1);

    // Only this path lists snapshot files; status and stack-load responses pass null.
    return buildResponse(snapshot, rootElements, listFileNames());
  }

  public SnapshotTakenResponse takeSnapshotWithoutTree(final SnapshotDetails details) {
    SessionSnapshotHolder snapshotHolder = getSnapshotHolder(details);
    Snapshot snapshot = snapshotHolder.takeSnapshot(blacklistFilter, details.getAttributes());
    return buildResponse(snapshot, null, listFileNames());
  }

  public Object getSnapshotStatus(SnapshotDetails details) {
    SessionSnapshotHolder snapshotHolder = getSnapshotHolder(details);
    Snapshot snapshot = snapshotHolder.getSnapshot();
    if (snapshot != null) {
      SnapshotTreeBuilder treeBuilder = new SnapshotTreeBuilder(snapshot);
      List<TreeElement> rootElements = treeBuilder.getChildren(0, -1);
      return buildResponse(snapshot, rootElements, null);
    }
    // Either the default "currently unavailable" reason or the out-of-memory or threshold response
    // recorded by the last failed takeSnapshot.
    return snapshotHolder.unavailableResponse;
  }

  public OGStackSerialized getSerializedStack(SnapshotDetails details) {
    // An expected id of 0 skips the staleness check in getValidSnapshot.
    Snapshot snapshot = getValidSnapshot(details, 0);
    return new OGStackSerialized(snapshot.flatHeap);
  }

  private List<String> listFileNames() {
    if (config.sessionSnapshotDir == null) {
      return Collections.emptyList();
    }

    List<String> fileNames = new ArrayList<String>(4);
    // File.listFiles returns null when the path is not a readable directory, hence the null check.
    File[] files = config.sessionSnapshotDir.listFiles();

    if (files != null) {
      for (File f : files) {
        if (f.isFile()) {
          fileNames.add(f.getName());
        }
      }
    }
    return fileNames;
  }

  public SnapshotUpdateResponse getTree(SnapshotDetails details, long expectedSnapshotId) {
    Snapshot snapshot = getValidSnapshot(details, expectedSnapshotId);
    SnapshotTreeBuilder treeBuilder = new SnapshotTreeBuilder(snapshot);
    List<TreeElement> elements = treeBuilder.getChildren(0, -1);
    return buildUpdateResponse(elements);
  }

  public SnapshotUpdateResponse expandNode(SnapshotDetails details, long expectedSnapshotId, String nodeId) {
    Snapshot snapshot = getValidSnapshot(details, expectedSnapshotId);
    SnapshotTreeBuilder treeBuilder = new SnapshotTreeBuilder(snapshot);

    // node ids have the form "<id>" or "<id>/p<page>"
    String[] parts = nodeId.split("/p");
    // For "12/p3" the split gives ["12","3"], so parentId 12 and page 3; for "12", page stays -1.
    // A non-numeric part throws NumberFormatException.
    int parentId = Integer.parseInt(parts[0]);
    int p = -1;
    if (parts.length > 1) {
      p = Integer.parseInt(parts[1]);
    }
    List<TreeElement> elements = treeBuilder.getChildren(parentId, p);
    return buildUpdateResponse(elements);
  }

  public SnapshotUpdateResponse getSubtree(SnapshotDetails details, long expectedSnapshotId, String nodeId) {
    Snapshot snapshot = getValidSnapshot(details, expectedSnapshotId);
    SnapshotTreeBuilder treeBuilder = new SnapshotTreeBuilder(snapshot);

    // Any page suffix is dropped; the subtree needs only the node id.
    int parentId = Integer.parseInt(nodeId.split("/p")[0]);
    List<TreeElement> elements = treeBuilder.getSubtree(parentId);
    return buildUpdateResponse(elements);
  }

  public SnapshotUpdateResponse searchSnapshot(SnapshotDetails details, long expectedSnapshotId, String searchValue) {
    Snapshot snapshot = getValidSnapshot(details, expectedSnapshotId);
    SnapshotTreeBuilder treeBuilder = new SnapshotTreeBuilder(snapshot);

    // A blank or whitespace-only search, or one with no matches, gets an empty response with a
    // count of 0.
    if (searchValue.trim().length() > 0) {
      final List<Integer> objectIds = new Search(snapshot.flatHeap)
          .find(searchValue);

      if (!objectIds.isEmpty()) {
        // Ancestors are collected so that the returned tree connects every match back to the root.
        Map<Integer, Integer> parentIds = treeBuilder.collectAncestors(objectIds);
        List<TreeElement> elements = treeBuilder.buildTree(parentIds, objectIds, Collections.<Integer>emptyList());
        return buildUpdateResponse(elements);
      }
    }

    return new SnapshotUpdateResponse(Collections.<TreeElement>emptyList(), 0);
  }

  /**
   * The lock makes lazy cache creation happen once. Cache.get with a loader creates at most one
   * holder per session key, and a holder not accessed for sessionSnapshotExpiryMs is dropped from
   * the cache.
   */
  private synchronized SessionSnapshotHolder getSnapshotHolder(SnapshotDetails details) {
    try {
      if (snapshotCache == null) {
        snapshotCache = CacheBuilder.newBuilder().expireAfterAccess(config.sessionSnapshotExpiryMs, TimeUnit.MILLISECONDS).build();
      }
      return snapshotCache.get(details.getValue(),
              new Callable<SessionSnapshotHolder>() {
                public SessionSnapshotHolder call() throws Exception {
                  return new SessionSnapshotHolder(config, sessionSettings, memManager, unsafeProvider.getUnsafe(), statsManager);
                }
              });
    } catch (ExecutionException e) {
      // Cache.get wraps any exception thrown by the loader in ExecutionException.
      throw new XRex("Error creating snapshot manager for session "+details.getValue(), e);
    }
  }

  private Snapshot getValidSnapshot(SnapshotDetails details, long expectedSnapshotId) {
    SessionSnapshotHolder snapshotHolder = getSnapshotHolder(details);
    Snapshot snapshot = snapshotHolder.getSnapshot();
    if (snapshot == null) {
      throw XRex.error("Session snapshot not found");
    } else if (expectedSnapshotId != 0 && snapshot.snapshotId != expectedSnapshotId) {
      throw XRex.error("Session snapshot expired.");
    }
    return snapshot;
  }

  public SnapshotTakenResponse takeSnapshotFromStack(SnapshotDetails details, OGStackSerialized serialized, boolean markBlacklisted) {
    SessionSnapshotHolder snapshotHolder = getSnapshotHolder(details);
    Snapshot snapshot = snapshotHolder.loadSnapshot(serialized);
    if (markBlacklisted) {
      // Loaded graphs are not built through the blacklist filter, so filtered objects are marked
      // afterwards only when requested.
      new FilteredObjectMarker(snapshot.flatHeap, blacklistFilter).markFilteredObjects();
    }

    SnapshotTreeBuilder treeBuilder = new SnapshotTreeBuilder(snapshot);
    List<TreeElement> rootElements = treeBuilder.getChildren(0, -1);
    return buildResponse(snapshot, rootElements, null);
  }

  public OGStackSerialized readSerializedStack(InputStream is) throws IOException, ClassNotFoundException {
    // Assumes the configured manager creates UnsafeMemManager children; the cast fails otherwise.
    UnsafeMemManager mgr = (UnsafeMemManager)memManager.createChild();
    // The child manager is installed in MemContext for the duration of readObject and cleared in
    // the finally block whatever the outcome.
    MemContext.set(mgr);

    ObjectInputStream oi = null;
    try {
      oi = new ObjectInputStream(is);
      OGStackSerialized res = (OGStackSerialized)oi.readObject();
      // hand off ownership of the MemManager to the returned serialized stack
      mgr = null;
      return res;
    } finally {
      StreamUtils.closeQuietly(oi);
      // The caller's stream is closed here too, so callers must not reuse it.
      StreamUtils.closeQuietly(is);
      MemContext.clear();
      // Freed only when deserialization failed, since on success the returned stack owns it.
      if (mgr != null)
        mgr.free();
    }
  }

  public SnapshotDetails sessionFromRequest(XrHttpServletRequest request) {
    // A null request yields a null SnapshotDetails.
    return wrapSession(request != null ? ServletRequestReflector.getSession(request, false) : null);
  }

  public SessionSnapshot wrapSession(XrHttpSession session) {
    return session != null ? new SessionSnapshot(session, blacklistFilter)
                           : null;
  }

  public boolean isSessionEnabled(XrHttpServletRequest request) {
    // The request is ignored; any non-zero sessionMode enables session features.
    return config.sessionMode != 0;
  }

  private List<String> loadBlacklist() {
    try {
      return new SessionBlacklist(config).load().getEntries();
    } catch (IOException e) {
      log.error("Could not load session blacklist, defaulting to empty blacklist.", e);
      return Collections.emptyList();
    }
  }

  private SnapshotTakenResponse buildResponse(Snapshot snapshot, List<TreeElement> rootElements, List<String> fileNames) {
    // Counted before limiting, so the UI receives the real number of root elements alongside the
    // capped list.
    int count = rootElements != null ? rootElements.size() : 0;
    return new SnapshotTakenResponse(snapshot.snapshotId, limitObjects(rootElements),
        snapshot.getTotalSize(), snapshot.getDelta(), snapshot.stats, fileNames, count);
  }

  private SnapshotUpdateResponse buildUpdateResponse(List<TreeElement> rootElements) {
    // Unlike buildResponse, this requires a non-null list.
    return new SnapshotUpdateResponse(limitObjects(rootElements), rootElements.size());
  }

  private List<TreeElement> limitObjects(List<TreeElement> rootElements) {
    // With a limit of 100 and 250 elements, the first 100 are returned as a subList view of the
    // original list.
    if (rootElements != null && rootElements.size() > config.sessionUiObjectLimit) {
      log.info("Limiting session objects sent to UI. (limit={}; real size={})", config.sessionUiObjectLimit, rootElements.size());
      return rootElements.subList(0, config.sessionUiObjectLimit);
    }
    return rootElements;
  }

}
