/*
 * Keeps finished request contexts in submission order and hands them to pollers in batches after a
 * bookmark, which is the request id of the last context a client saw. Pollers block in poll until
 * submit wakes them, and then fetch newer contexts with getRequests. Cleanup drops the oldest
 * contexts whose end time has expired. Positions are kept absolute by adding indexOffset, the
 * count of contexts removed so far, so bookmark indices cached before a cleanup still resolve. All
 * list access runs under the instance lock.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.cache.Cache;
import com.talnolio.xrebel.bundled.com.google.common.cache.CacheBuilder;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.remote.RemoteEventService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class XRebelRequestBundleImpl implements XRebelRequestBundle {

  private final static Logger log = LoggerFactory.getLogger("Requests");
  private final static int CLEANUP_TIMEOUT_MULTIPLIER = 5;

  /**
   * Ordered oldest first; cleanup only ever removes a prefix.
   */
  private final List<RequestContext> requests = new ArrayList<RequestContext>();
  private volatile boolean pollingCancelled = false;
  private UUID lastBookmark;

  /**
   * Number of contexts removed from the front so far; list index plus this value gives the
   * absolute position.
   */
  private int indexOffset = 0;
  /**
   * Maps up to 10 bookmarks to absolute positions so repeated polls skip the linear search.
   */
  private Cache<UUID, Integer> indexLookupCache = CacheBuilder.newBuilder().maximumSize(10).build();

  protected final long cacheTimeout;
  private final XRebelExecutorService executor;
  private final RemoteEventService remoteEventService;

  public XRebelRequestBundleImpl(
      RebelConfiguration conf,
      XRebelExecutorService executor,
      Optional<RemoteEventService> remoteEventService
  ) {
    this.cacheTimeout = conf.requestCacheTimeout;
    this.executor = executor;
    this.remoteEventService = remoteEventService.orNull();
  }

  @Override
  public synchronized void submit(RequestContext context) {
    // The newest context's id becomes the bookmark a client passes to the next getRequests.
    lastBookmark = context.requestData.requestId;
    requests.add(context);
    // Wakes any thread blocked in poll.
    notifyAll();
  }

  @Override
  public synchronized List<RequestContext> getRequests(final UUID bookmark) {
    log.info("Getting requests: bookmark={}, size={} for {}", bookmark, requests.size(), this);
    List<RequestContext> receipts = new ArrayList<RequestContext>();
    final int index = getIndex(bookmark);
    int size = requests.size();
    // A null or unknown bookmark returns the whole list.
    if (index < 0) {
      receipts.addAll(requests);
    } else if (index < size) {
      // Only entries after the bookmark are returned; for example, with offset 3, a bookmark at
      // absolute 5 maps to index 2, and indices 3 onward are returned.
      receipts.addAll(requests.subList(index + 1, size));
    }
    if (!receipts.isEmpty()) {
      int lastIndex = size - 1;
      // Caches the newest entry, the likely next bookmark, at its absolute position, for example
      // index 3 with offset 3 is stored as 6.
      indexLookupCache.put(requests.get(lastIndex).requestData.requestId, lastIndex + indexOffset);
    }
    return receipts;
  }

  private int getIndex(final UUID bookmark) {
    if (bookmark == null) {
      return -1;
    }
    int index = -1;
    try {
      // the cache holds absolute positions; subtracting the offset gives the index into the current list
      index = indexLookupCache.get(bookmark, new Callable<Integer>() {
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
    return index;
  }

  @Override
  public void cleanup(UUID bookmark) {
    cleanup(cacheTimeout, bookmark);
  }

  private synchronized void cleanup(long timeout, UUID bookmark) {
    int index = getIndex(bookmark);
    // Without a known bookmark the scan starts at the newest entry.
    if (index < 0) {
      index = requests.size() - 1;
    }
    // Walks back until an expired entry is found, and everything before it is then treated as
    // expired too. For example, with timeout 1000 at time 5000 and end times 3000 and 4500, index
    // 1 is kept and index 0 is removed.
    while (index >= 0 && !hasTimedOut(requests.get(index).requestData.end, timeout)) {
      if (index == 0) {
        // Nothing in range has expired, so the list is left untouched.
        return;
      }
      index--;
    }

    List<RequestContext> expiredContexts = requests.subList(0, index + 1);
    for (RequestContext context : expiredContexts) {
      context.clear();
      if (remoteEventService != null && context.remoteParentInfo.xrebelConfigured()) {
        remoteEventService.finishRemoteEvent(context);
      }
    }
    // The offset has to grow before the sublist clear, which also empties expiredContexts and
    // drops its size to zero.
    indexOffset += expiredContexts.size();
    expiredContexts.clear();
  }

  private boolean hasTimedOut(long time, long timeout) {
    // An entry counts as expired once exactly timeout milliseconds have passed since its end.
    return time + timeout <= TimeProviderMillis.getCurrentTime();
  }

  @Override
  public void cancelPolling() {
    log.info("Cancel updates polling in {}", this);
    // No notify is sent; a waiting poll sees the flag only when submit or its timeout wakes it.
    pollingCancelled = true;
  }

  @Override
  public synchronized boolean poll(int timeoutMillis) {
    // Resets the flag so that only a cancel during this wait makes it return false.
    pollingCancelled = false;
    try {
      // Releases the lock while waiting, so submit can run and notify.
      wait(timeoutMillis);
      return !pollingCancelled;
    } catch (InterruptedException e) {
      return false;
    }
  }

  @Override
  public UUID getCurrentBookmark() {
    return lastBookmark;
  }

  @Override
  public void postInitialize() {
    // With a timeout of zero or less, no background cleanup is scheduled.
    if (cacheTimeout > 0) {
      executor.getExecutor().scheduleWithFixedDelay(
          new CleanupTask(),
          cacheTimeout,
          cacheTimeout,
          TimeUnit.MILLISECONDS);
    }
  }

  private class CleanupTask implements Runnable {
    @Override
    public void run() {
      try {
        // The background pass keeps entries five times longer than an explicit cleanup and always
        // scans from the newest entry.
        cleanup(cacheTimeout * CLEANUP_TIMEOUT_MULTIPLIER, null);
      } catch (Exception e) {
        log.error("Failed to cleanup: " + e, e);
      }
    }
  };
}
