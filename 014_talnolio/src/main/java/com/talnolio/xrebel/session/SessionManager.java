/*
 * Serves the session snapshot requests by resolving a SnapshotManager for each session through a
 * lazily built, expiring cache. It then takes, loads or looks up a Snapshot and renders its object
 * graph into TreeElement lists with SnapshotTreeBuilder. The cache key is the HTTP session id, or
 * one shared key when configuration.globalSession is set, so that all requests then share one
 * manager. Lookups by id go through findSnapshot, where id 0 means the current snapshot. Tree
 * responses pass through limitElements, which caps what reaches the UI while still reporting the
 * full root count.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.SessionBlacklist;
import com.talnolio.xrebel.ClassFilter;
import com.talnolio.xrebel.FlatGraphSessionFilter;
import com.talnolio.xrebel.SessionLookup;
import com.talnolio.xrebel.SessionSnapshot;
import com.talnolio.xrebel.bundled.com.google.common.cache.Cache;
import com.talnolio.xrebel.bundled.com.google.common.cache.CacheBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.unsafe.MemContext;
import com.talnolio.xrebel.memblock.unsafe.UnsafeMemManager;
import com.talnolio.xrebel.objectgraph.flat.OGStackSerialized;
import com.talnolio.xrebel.og.flat.traversal.Search;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;
import com.talnolio.xrebel.sdk.session.SnapshotTakenResponse;
import com.talnolio.xrebel.sdk.session.SnapshotUpdateResponse;
import com.talnolio.xrebel.sdk.session.TreeElement;
import com.talnolio.xrebel.stats.StatsManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@Singleton
public class SessionManager implements SessionService {

  private static final Logger logger = LoggerFactory.getLogger("Session");

  /**
   * Cache key used in place of the session id when configuration.globalSession is set, so every
   * session maps to the same SnapshotManager entry.
   */
  private static final Object GLOBAL_KEY = "GLOBAL";

  private final RebelConfiguration configuration;
  private final ClassFilter provider;
  private final MemManager memManager;
  private final StatsManager statsManager;
  private final SessionBlacklist sessionHelper;

  /**
   * Stays null until the first getOrCreateManager call builds it under the instance lock. Entries
   * expire after configuration.sessionExpiryMillis without access, and the manager's snapshots go
   * with them.
   */
  private volatile Cache<Object, SnapshotManager> snapshotCache;

  @Inject
  public SessionManager(RebelConfiguration configuration, ClassFilter provider, MemManager memManager, StatsManager statsManager, SessionBlacklist sessionHelper) {
    this.configuration = configuration;
    this.provider = provider;
    this.memManager = memManager;
    this.statsManager = statsManager;
    this.sessionHelper = sessionHelper;
    this.snapshotCache = null;
  }

  /**
   * Takes a fresh snapshot of the session attributes, with sessionHelper as the root filter, and
   * builds the root tree with object 0 and page -1. It also lists the snapshot directory so the
   * response can name the saved snapshot files.
   */
  public SnapshotTakenResponse takeSnapshot(SessionSnapshotSource sessionSource) {
    SnapshotManager sm = getOrCreateManager(sessionSource);
    Snapshot s = sm.takeSnapshot(sessionHelper, sessionSource.getAttributes());
    List<TreeElement> rootElementsToShow = new SnapshotTreeBuilder(s).build(0, -1);
    List<String> snapshots = listSnapshotFiles();
    return buildResponse(s, rootElementsToShow, snapshots);
  }

  /**
   * Same as takeSnapshot but skips the tree build. Passing null roots gives a response with null
   * elements and a root count of 0.
   */
  public SnapshotTakenResponse takeSnapshotSummary(SessionSnapshotSource sessionSource) {
    SnapshotManager sm = getOrCreateManager(sessionSource);
    Snapshot s = sm.takeSnapshot(sessionHelper, sessionSource.getAttributes());
    List<String> snapshots = listSnapshotFiles();
    return buildResponse(s, null, snapshots);
  }

  /**
   * Reads the current snapshot without taking a new one. When there is none, the manager's
   * unavailable response is returned instead; in SingleSnapshotManager that response records why
   * the last attempt failed.
   */
  public Object getSnapshotData(SessionSnapshotSource sessionSource) {
    SnapshotManager sm = getOrCreateManager(sessionSource);
    Snapshot s = sm.getCurrentSnapshot();
    if (s != null) {
      List<TreeElement> rootElementsToShow = new SnapshotTreeBuilder(s).build(0, -1);
      return buildResponse(s, rootElementsToShow, null);
    } else {
      return sm.getUnavailableResponse();
    }
  }
  
  public OGStackSerialized getSerializedStack(SessionSnapshotSource sessionSource) {
    // Id 0 selects the current snapshot, and findSnapshot throws when there is none.
    Snapshot s = findSnapshot(sessionSource, 0L);
    return new OGStackSerialized(s.graph);
  }

  /**
   * Returns only regular files, not directories, so subdirectories are left out. The result is
   * empty when no directory is configured or when listFiles returns null because the path cannot
   * be listed as a directory.
   */
  private List<String> listSnapshotFiles() {
    if (configuration.sessionSnapshotDir == null) return Collections.emptyList();
    List<String> snapshots = new ArrayList<String>(4);
    File[] files = configuration.sessionSnapshotDir.listFiles();
    if (files == null) return snapshots;
    for (File file : files) {
      if (file.isFile()) {
        snapshots.add(file.getName());
      }
    }
    return snapshots;
  }

  public SnapshotUpdateResponse getTreeUpdate(SessionSnapshotSource sessionSource, long id) {
    Snapshot s = findSnapshot(sessionSource, id);
    SnapshotTreeBuilder builder = new SnapshotTreeBuilder(s);
    List<TreeElement> rootElementsToShow = builder.build(0, -1);
    return buildUpdateResponse(rootElementsToShow);
  }

  /**
   * The idpath is either "<objectId>" or "<objectId>/p<page>". For example, "42/p3" splits into
   * ["42","3"], giving object 42 and page 3. Plain "42" keeps page -1, the same value the root
   * builds pass. A non-numeric part throws NumberFormatException.
   */
  public SnapshotUpdateResponse getPagedTreeUpdate(SessionSnapshotSource sessionSource, long id, String idpath) {
    Snapshot s = findSnapshot(sessionSource, id);
    String[] parts = idpath.split("/p");
    int objectId = Integer.parseInt(parts[0]);
    int pageNum = -1;
    if (parts.length > 1) {
      pageNum = Integer.parseInt(parts[1]);
    }
    SnapshotTreeBuilder builder = new SnapshotTreeBuilder(s);
    List<TreeElement> rootElementsToShow = builder.build(objectId, pageNum);
    return buildUpdateResponse(rootElementsToShow);
  }

  /**
   * Only the first part is read as the page number. "5" and "5/p2" both build page 5.
   */
  public SnapshotUpdateResponse getPageUpdate(SessionSnapshotSource sessionSource, long id, String idpath) {
    Snapshot s = findSnapshot(sessionSource, id);
    String[] parts = idpath.split("/p");
    int pageNum = Integer.parseInt(parts[0]);
    SnapshotTreeBuilder builder = new SnapshotTreeBuilder(s);
    List<TreeElement> rootElementsToShow = builder.buildPage(pageNum);
    return buildUpdateResponse(rootElementsToShow);
  }

  /**
   * A blank or whitespace-only query, or a search with no hits, gives an empty update with a total
   * of 0. Otherwise Search returns the matching node ids, and the builder finds their paths and
   * builds a tree that exposes them.
   */
  public SnapshotUpdateResponse searchSnapshot(SessionSnapshotSource sessionSource, long id, String query) {
    Snapshot s = findSnapshot(sessionSource, id);
    SnapshotTreeBuilder builder = new SnapshotTreeBuilder(s);
    if (query.trim().length() > 0) {
      Search search = new Search(s.graph);
      List<Long> results = search.find(query);
      if (!results.isEmpty()) {
        List<Integer> searchPaths = builder.findPaths(results);
        return buildUpdateResponse(builder.buildSearchResult(searchPaths, results, Collections.emptyList()));
      }
    }
    return new SnapshotUpdateResponse(Collections.<TreeElement>emptyList(), 0);
  }

  /**
   * Synchronized, so creating the cache and running get-or-load happen one caller at a time. The
   * Callable runs only when the key is absent. It picks SnapshotStore when sessionSnapshotCount is
   * above 1 and SingleSnapshotManager otherwise, and that choice holds for the entry until it
   * expires. A loader failure arrives as ExecutionException and is rethrown as XRex.
   */
  private synchronized SnapshotManager getOrCreateManager(final SessionSnapshotSource sessionSource) {
    try {
      if (this.snapshotCache == null) {
        this.snapshotCache = CacheBuilder.newBuilder().expireAfterAccess(configuration.sessionExpiryMillis, TimeUnit.MILLISECONDS).build();
      }
      final boolean multi = configuration.sessionSnapshotCount > 1;
      // With globalSession set, the session id plays no part in the key, and it is used only in
      // the error message below.
      Object key = configuration.globalSession ? GLOBAL_KEY : sessionSource.getSessionId();
      return snapshotCache.get(key, new Callable<SnapshotManager>() {
        public SnapshotManager call() throws Exception {
          return multi ?
            new SnapshotStore(configuration, provider, memManager, statsManager) :
            new SingleSnapshotManager(configuration, provider, memManager, statsManager);
        }
      });
    } catch (ExecutionException e) {
      throw new XRex("Error creating snapshot manager for session " + sessionSource.getSessionId(), e);
    }
  }

  /**
   * A nonzero id is looked up directly, and id 0 means the current snapshot. A miss is reported as
   * expired when a newer current snapshot exists. For example, with current id 7, a request for 5
   * reports expired, while a request for 9 or a miss with no current snapshot reports not found.
   */
  private Snapshot findSnapshot(SessionSnapshotSource sessionSource, long id) {
    SnapshotManager sm = getOrCreateManager(sessionSource);
    Snapshot s = id == 0 ? sm.getCurrentSnapshot() : sm.getSnapshot(id);
    if (s == null) {
      if (id != 0 && sm.getCurrentSnapshot() != null && sm.getCurrentSnapshot().id > id) {
        throw XRex.error("Session snapshot expired.");
      } else {
        throw XRex.error("Session snapshot not found");
      }
    } else {
      return s;
    }
  }

  /**
   * Installs a deserialized stack as this session's current snapshot. Blacklist marking is applied
   * to the graph before the tree is built, so the returned elements already reflect it.
   */
  public SnapshotTakenResponse takeSnapshotFromStack(SessionSnapshotSource sessionSource, OGStackSerialized stack, boolean filterBlacklist) {
    SnapshotManager sm = getOrCreateManager(sessionSource);
    Snapshot s = sm.loadSnapshot(stack);
    if (filterBlacklist) {
      // apply the session blacklist to the loaded graph
      FlatGraphSessionFilter.markBlacklistedSessions(s.graph, sessionHelper);
    }
    List<TreeElement> rootElementsToShow = new SnapshotTreeBuilder(s).build(0, -1);
    return buildResponse(s, rootElementsToShow, null);
  }

  /**
   * Makes a child memory manager current in MemContext so the objects read from the stream are
   * allocated in it. On success the block stays with the returned stack, and loadSnapshot later
   * passes stack.memManager to the Snapshot. Both streams are closed and the context is cleared on
   * every path, and the child is freed only when reading fails.
   */
  public OGStackSerialized deserializeStack(InputStream source) throws IOException, ClassNotFoundException {
    UnsafeMemManager memManager = (UnsafeMemManager) this.memManager.createChild();
    MemContext.set(memManager);
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream(source);
      OGStackSerialized stack = (OGStackSerialized) ois.readObject();
      memManager = null; // don't release mem block if all went fine
      return stack;
    } finally {
      IOUtils.closeQuietly(ois);
      IOUtils.closeQuietly(source);
      MemContext.clear();
      if (memManager != null) {
        // an exception occured
        memManager.free();
      }
    }
  }

  /**
   * Returns null for a null request or when the lookup finds no session, since wrapHttpSession
   * passes null through.
   */
  @Nullable
  public SessionSnapshotSource getSessionForRequest(XrHttpIntegrationRequest req) {
    if (req != null) {
      return wrapHttpSession(SessionLookup.getSession(req, false));
    } else {
      return null;
    }
  }

  @Nullable
  public SessionSnapshot wrapHttpSession(XrHttpSession session) {
    if (session != null) {
      return new SessionSnapshot(session, sessionHelper);
    } else {
      return null;
    }
  }

  /**
   * The request is not consulted, so any nonzero configuration.sessionMode enables the feature.
   */
  public boolean isEnabled(XrHttpIntegrationRequest xrebelRequest) {
    return configuration.sessionMode != 0;
  }

  /**
   * The last argument is the root count before limiting, so the UI can tell that elements were
   * cut. Null roots give a count of 0.
   */
  private SnapshotTakenResponse buildResponse(
    Snapshot snapshot,
    List<TreeElement> rootElementsToShow,
    List<String> snapshots) {
    return new SnapshotTakenResponse(
      snapshot.id,
      limitElements(rootElementsToShow),
      snapshot.getTotalSize(),
      snapshot.getSizeDelta(),
      snapshot.stats,
      snapshots,
      rootElementsToShow != null ? rootElementsToShow.size() : 0
    );
  }

  /**
   * rootElementsToShow must be non-null here, because size() is called on it directly.
   */
  private SnapshotUpdateResponse buildUpdateResponse(List<TreeElement> rootElementsToShow) {
    return new SnapshotUpdateResponse(limitElements(rootElementsToShow), rootElementsToShow.size());
  }
  
  // Hard limits the amount of elements we send to UI.
  private List<TreeElement> limitElements(List<TreeElement> rootElementsToShow) {
    // With a limit of 500 and 800 roots, this logs and returns subList(0, 500), a view backed by
    // the original list. A null list or one within the limit is returned unchanged.
    if (rootElementsToShow != null && rootElementsToShow.size() > configuration.sessionUiElementLimit) {
      logger.info("Limiting session objects sent to UI. (limit={}; real size={})", configuration.sessionUiElementLimit, rootElementsToShow.size());
      return rootElementsToShow.subList(0, configuration.sessionUiElementLimit);
    }
    return rootElementsToShow;
  }

}
