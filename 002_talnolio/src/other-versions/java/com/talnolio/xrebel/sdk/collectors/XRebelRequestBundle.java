/*
 * Keeps finished requests in arrival order, hands them to pollers relative to a bookmark request
 * id, and removes old ones from the front of the list. submit appends under the object lock and
 * wakes threads blocked in poll, and getRequests returns the entries after a bookmark. cleanup
 * drops a prefix of the list, so indexOffset counts every removed entry and indexLookupCache
 * stores absolute indexes that remain meaningful after removal. postInitialize schedules the
 * periodic CleanupTask.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.common.cache.Cache;
import com.talnolio.xrebel.bundled.com.google.common.cache.CacheBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.remote.RemoteEventService;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.modules.CoreModulePostInit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@Singleton
public class XRebelRequestBundle implements FinishedRequestCollector, CoreModulePostInit {

    /**
     * With a timeout of 1000 ms the scheduled task runs every 1000 ms but drops only requests that
     * ended at least 5000 ms earlier.
     */
    private static final int CLEANUP_TIMEOUT_MULTIPLIER = 5;

    private static final Logger log = LoggerFactory.getLogger("Requests");

    private volatile Thread pollingThread = null;
    private volatile boolean pollingCancelled = false;

    private final List<RequestContext> requests = new ArrayList<RequestContext>();
    private final TimeProviderMillis timeProvider;
    protected final long cacheTimeout;

    private final XRebelExecutorService executor;

    private UUID lastBookmark;
    /**
     * Absolute index equals list index plus this offset, which only grows.
     */
    private int indexOffset = 0;
    /**
     * Maps request id to absolute index, holding at most 10 ids; a negative cached value also
     * results when the id was not found.
     */
    private Cache<UUID, Integer> indexLookupCache = CacheBuilder.newBuilder().maximumSize(10).build();

    @Inject
    public XRebelRequestBundle(RebelConfiguration config, XRebelExecutorService executor, TimeProviderMillis timeProvider) {
        this.cacheTimeout = config.requestCacheTimeoutMillis;
        this.executor = executor;
        this.timeProvider = timeProvider;
    }

    @Override
    public synchronized void submit(RequestContext ctx) {
        // getCurrentBookmark returns this id, the most recently submitted request.
        lastBookmark = ctx.requestData.requestId;
        requests.add(ctx);
        // Wakes any thread blocked in poll so it can fetch the new request.
        notifyAll();
    }

    public synchronized List<RequestContext> getRequests(final UUID bookmark) {
        log.info("Getting requests: bookmark={}, size={} for {}", bookmark, requests.size(), this);
        List<RequestContext> result = new ArrayList<RequestContext>();
        // With ids A, B, C and bookmark B, the index is 1 and only C is returned; a null or
        // unknown bookmark gives -1 and the whole list.
        int bookmarkIndex = getIndex(bookmark);
        int size = requests.size();
        if (bookmarkIndex < 0) {
            result.addAll(requests);
        } else if (bookmarkIndex < size) {
            result.addAll(requests.subList(bookmarkIndex + 1, size));
        }
        if (!result.isEmpty()) {
            // cache the index of the last returned request
            int lastIndex = size - 1;
            RequestContext lastRequest = requests.get(lastIndex);
            indexLookupCache.put(lastRequest.requestData.requestId, lastIndex + indexOffset);
        }
        return result;
    }

    /**
     * On a cache miss the callable scans the list and caches the absolute index; the offset is
     * then subtracted to give a list position. A cached bookmark already removed by cleanup comes
     * out negative and is treated as unknown.
     */
    private int getIndex(final UUID bookmark) {
        int index = -1;
        if (bookmark == null) {
            return index;
        }
        try {
            index = indexLookupCache.get(bookmark, new Callable<Integer>() {
                public Integer call() throws Exception {
                    for (int i = 0; i < requests.size(); i++) {
                        if (requests.get(i).requestData.requestId.equals(bookmark)) {
                            return i + indexOffset;
                        }
                    }
                    return -1;
                }
            });
            // For example, an absolute index of 12 with an offset of 10 gives list position 2.
            index -= indexOffset;
        } catch (ExecutionException e) {
            // index keeps its initial -1 here, so a failed lookup acts like an unknown bookmark.
            log.error("Bookmark index lookup failed.", e);
        }
        return index;
    }

    public void cleanup(final UUID bookmark) {
        cleanup(cacheTimeout, bookmark);
    }

    /**
     * Scans backward from the bookmark, or from the newest request, for the first entry whose end
     * time is at or before now minus timeout. It then removes that entry and everything before it.
     * With now 10000 and timeout 3000 the limit is 7000, so ends of 5000, 6500 and 8000 remove the
     * first two and add 2 to indexOffset.
     */
    private synchronized void cleanup(long timeout, UUID bookmark) {
        long now = timeProvider.getCurrentTime();
        long timeLimit = now - timeout;

        int bookmarkIndex = getIndex(bookmark);
        int index = bookmarkIndex >= 0 ? bookmarkIndex : requests.size() - 1;

        // On an empty list index is -1, the loop is skipped and the empty sublist removes nothing.
        while (index >= 0) {
            RequestContext requestContext = requests.get(index);
            if (requestContext.requestData.end <= timeLimit) {
                break;
            }
            // No entry is old enough, so nothing is removed.
            if (index == 0) {
                return;
            }
            index--;
        }

        // subList is a view; its clear() below removes these entries from requests, after the
        // offset has been advanced by their count.
        List<RequestContext> removeRequests = requests.subList(0, index + 1);
        for (RequestContext removeRequest : removeRequests) {
            removeRequest.clear();
            if (removeRequest.remoteId != null) {
                remoteEventService.removeContext(removeRequest.contextId.toString());
            }
        }
        indexOffset += removeRequests.size();
        removeRequests.clear();
    }

    /**
     * Only sets the flag, so a waiting poll still sleeps until notified or timed out and then
     * returns false.
     */
    public void cancelPolling() {
        log.info("Cancel updates polling in {}", this);
        pollingCancelled = true;
    }

    /**
     * Cancels current polling task.
     */
    public void cancelAndInterruptPolling() {
        // The interrupt makes wait throw, so the blocked poll returns false at once.
        log.info("Cancel and interrupt updates polling in {}", this);
        if (pollingThread != null) {
            pollingThread.interrupt();
        }
        pollingCancelled = true;
    }

    /**
     * Blocks for up to timeout ms, or until notified when timeout is 0, and returns true on
     * timeout or on a submit notification. The flag is reset on entry, so a cancel issued before
     * poll starts has no effect.
     */
    public synchronized boolean poll(int timeout) {
        pollingCancelled = false;
        try {
            pollingThread = Thread.currentThread();
            wait(timeout);
            return !pollingCancelled;
        } catch (InterruptedException ignored) {
            return false;
        } finally {
            pollingThread = null;
        }
    }

    private Future<?> cleanupFuture;

    @Inject(optional = true)
    private RemoteEventService remoteEventService;

    public void cancelCleanup() {
        if (cleanupFuture != null) {
            // With false, a cleanup already running finishes and later runs are dropped.
            cleanupFuture.cancel(false);
        }
    }

    public UUID getCurrentBookmark() {
        return lastBookmark;
    }

    public void postInitialize() {
        // A non-positive timeout disables periodic cleanup.
        if (cacheTimeout > 0) {
            cleanupFuture = executor.getScheduledExecutor().scheduleWithFixedDelay(
                new CleanupTask(), cacheTimeout, cacheTimeout, TimeUnit.MILLISECONDS);
        } else {
            cleanupFuture = null;
        }
    }

    /**
     * Uses a null bookmark, so the scan starts at the newest request. Exceptions are caught
     * because an exception thrown from a scheduleWithFixedDelay task would suppress all later
     * runs.
     */
    private class CleanupTask implements Runnable {
        public void run() {
            try {
                cleanup(cacheTimeout * CLEANUP_TIMEOUT_MULTIPLIER, null);
            } catch (Exception e) {
                log.error("Failed to cleanup: " + e, e);
            }
        }
    }
}
