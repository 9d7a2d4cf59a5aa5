/*
 * Keeps finished request contexts in submission order for clients that fetch new ones by bookmark,
 * which is a request id, and that long-poll for arrivals. submit appends a context and wakes any
 * thread waiting in poll. getRequests returns everything after the bookmark's position. cleanup
 * clears timed-out contexts from the front and advances indexOffset, so positions cached per
 * bookmark stay valid. The periodic cleanup task is scheduled only by postInitialize.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.common.cache.Cache;
import com.talnolio.xrebel.bundled.com.google.common.cache.CacheBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.remote.RemoteEventService;
import com.talnolio.xrebel.sdk.modules.CoreModulePostInit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A set of requests.
 *
 * It is thread-safe.
 *
 */

@Singleton
public class XRebelRequestBundle implements FinishedRequestCollector, CoreModulePostInit {
  private static final int CLEANUP_TIMEOUT_MULTIPLIER = 5;

  private static final Logger log = LoggerFactory.getLogger("Requests");

  private final List<RequestContext> requests = new ArrayList<RequestContext>();

  private volatile Thread pollingThread = null;
  private volatile boolean pollingCancelled = false;

  private UUID lastBookmark;

  /**
   * Number of contexts removed from the front so far; list index = absolute position −
   * indexOffset.
   */
  private int indexOffset = 0;
  //stores last found index for every bookmark
  private Cache<UUID, Integer> indexLookupCache = CacheBuilder.newBuilder().a(10L).build();

  protected final long cacheTimeout;
  private final XRebelExecutorService executor;

  @Inject(optional = true)
  private RemoteEventService remoteEventService;

  private Future<?> cleanupFuture;

  @Inject
  public XRebelRequestBundle(RebelConfiguration conf, XRebelExecutorService executor) {
    this.cacheTimeout = conf.requestCacheTimeout;
    this.executor = executor;
  }

  @Override
  public synchronized void submit(RequestContext context) {
    lastBookmark = context.requestData.requestId;
    requests.add(context);
    // Wakes a thread blocked in poll.
    notifyAll();
  }

  public synchronized List<RequestContext> getRequests(UUID bookmark) {
    log.info("Getting requests: bookmark={}, size={} for {}", new Object[] { bookmark, requests.size(), this });

    List<RequestContext> result = new ArrayList<RequestContext>();

    // A start of −1 (null or unknown bookmark) returns the whole list. Example: with 5 entries and
    // the bookmark at index 2, indexes 3 and 4 are returned; with the bookmark at index 4 the
    // result is empty.
    final int start = getIndex(bookmark);
    final int end = requests.size();

    // find index after current request that was found based on bookmark
    if (start < 0) {
      result.addAll(requests);
    } else if (start < end) {
      result.addAll(requests.subList(start + 1, end));
    }

    if (!result.isEmpty()) {
      // Caches the last returned context's absolute position, so the next call using it as
      // bookmark skips the scan.
      Integer lastIndex = end - 1;
      indexLookupCache.put(requests.get(lastIndex).requestData.requestId, lastIndex + indexOffset);
    }
    return result;
  }

  private int getIndex(final UUID bookmark) {
    if (bookmark == null) {
      return -1;
    }
    try {
      // The loader runs only on a cache miss. Subtracting indexOffset turns an absolute position
      // into a list index. Example: offset 3 and a cached value of 7 give index 4. A bookmark that
      // was cleaned up (cached 2) or not found (cached −1) comes out negative and is treated as
      // absent.
      return indexLookupCache.get(bookmark, new Callable<Integer>() {
        @Override
        public Integer call() throws Exception {
          for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).requestData.requestId.equals(bookmark)) {
              return i + indexOffset;
            }
          }
          return -1;
        }
      }) - indexOffset;
    } catch (ExecutionException e) {
      log.error("Bookmark index lookup failed.", e);
    }
    return -1;
  }

  public void cleanup(UUID bookmark) {
    cleanup(cacheTimeout, bookmark);
  }

  /**
   * Clears and removes the newest timed out request up to the bookmark together with all older requests.
   *
   * @param cleanupTimeout - the fixed timeout for cleanup
   */
  private synchronized void cleanup(long cleanupTimeout, UUID bookmark) {
    // get last request that's been retrieved
    int lastSeenRequest = getIndex(bookmark);
    // An absent bookmark means the whole list counts as seen.
    if (lastSeenRequest < 0) {
      lastSeenRequest = requests.size() - 1;
    }

    // nothing to clean up
    if (lastSeenRequest < 0) {
      return;
    }

    // find index of newest timed out request (it and all requests before it are to be deleted)
    int indexToDelete = lastSeenRequest;
    // Walks back from the last seen entry to the newest one that has timed out. If even index 0
    // has not timed out, nothing is removed.
    for (; indexToDelete >= 0 && !hasTimedOut(requests.get(indexToDelete).requestData.end, cleanupTimeout); indexToDelete--) {
      if (indexToDelete == 0) {
        // nothing has timed out yet
        return;
      }
    }

    // A subList view, so clearing it removes these entries from the list itself.
    List<RequestContext> ashes = requests.subList(0, indexToDelete + 1);
    for (RequestContext ash : ashes) {
      ash.clear();
      if (ash.remoteInfo.xrebelConfigured()) {
        remoteEventService.discardContext(ash.contextId.toString());
      }
    }
    // Advanced before the clear so that cached absolute positions map onto the shifted indexes.
    indexOffset += ashes.size();
    ashes.clear();
  }

  private boolean hasTimedOut(long lastRequestTimestamp, long timeoutValue) {
    // Example: now 10000 and timeout 3000: an end of 7000 has timed out, 7001 has not.
    if (lastRequestTimestamp <= TimeProviderMillis.getCurrentTime() - timeoutValue) {
      return true;
    }
    return false;
  }

  public void cancelPolling() {
    log.info("Cancel updates polling in {}", this);
    // Only sets the flag; a waiting poll returns false once it is notified or times out.
    this.pollingCancelled = true;
  }

  public void cancelAndInterruptPolling() {
    log.info("Cancel and interrupt updates polling in {}", this);
    if (this.pollingThread != null) {
      // Interrupting makes wait throw, so poll returns false at once.
      this.pollingThread.interrupt();
    }
    this.pollingCancelled = true;
  }

  /**
   * @param timeout maximum time to wait in milliseconds
   * @return true if poll is about to return new results, presumably soon
   */
  public synchronized boolean poll(int timeout) {
    // Reset so that a cancel issued before this call does not affect it. The method also returns
    // true on a plain timeout; a timeout of 0 waits until notified.
    this.pollingCancelled = false;
    try {
      this.pollingThread = Thread.currentThread();
      // wait releases the monitor, letting submit enter and call notifyAll.
      wait(timeout);
      return !this.pollingCancelled;
    } catch (InterruptedException e) {
      return false;
    } finally {
      this.pollingThread = null;
    }
  }

  /**
   * Uses a null bookmark, so the whole list counts as seen, and five times the timeout. Example:
   * with a 60000 ms timeout, contexts are dropped once their end is 300000 ms old.
   */
  private class CleanupTask implements Runnable {
    @Override
    public void run() {
      try {
        cleanup(cacheTimeout * CLEANUP_TIMEOUT_MULTIPLIER, null);
      } catch (Exception e) {
        log.error("Failed to cleanup: " + e, e);
      }
    }
  }

  public void cancelCleanup() {
    if (cleanupFuture != null) {
      // false lets a cleanup run already in progress finish.
      cleanupFuture.cancel(false);
    }
  }

  public UUID getCurrentBookmark() {
    return lastBookmark;
  }

  @Override
  public void postInitialize() {
    // A zero or negative timeout disables scheduled cleanup. Otherwise the first run comes one
    // timeout in, with the same delay between later runs.
    if (cacheTimeout > 0) {
      cleanupFuture = executor.getScheduledExecutor().scheduleWithFixedDelay(
          new CleanupTask(),
          cacheTimeout,
          cacheTimeout,
          TimeUnit.MILLISECONDS
      );
    } else {
      cleanupFuture = null;
    }
  }
}
