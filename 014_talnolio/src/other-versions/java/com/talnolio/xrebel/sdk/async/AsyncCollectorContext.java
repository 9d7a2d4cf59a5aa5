/*
 * Collector context for work forked from another context, built with that context as parent and a
 * captured stack. The constructor joins the parent's children and bumps the root's child counter,
 * which AsyncSinks compares with the configured maximum. When the work starts running,
 * initForAsyncContext marks the context started and records the current future or thread, so a
 * later join can find and claim it.
 */
package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.SynchronizedCollections;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.traces.stack.StackSnapshot;

import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

public class AsyncCollectorContext extends CollectorContext {

    private volatile boolean isStarted = false;
    /**
     * Weak keys mean a recorded future or thread is not kept from garbage collection by this set.
     */
    final Set<Object> parentAsyncEntities = SynchronizedCollections.synchronizedSet(new WeakHashMap<Object, Boolean>(1));

    public boolean merged = false;
    public volatile boolean joined = false;
    public volatile TraceContext traceContext;

    public AsyncCollectorContext(CollectorContext currentContext, StackSnapshot stackTrace) {
        super(currentContext.rootContext, currentContext, stackTrace, ContextType.ASYNC);

        parentContext.childContexts.add(this);

        // Each construction counts toward config.maxAsyncContexts, which AsyncSinks.asyncEnabled
        // checks before creating another context.
        this.rootContext.childCount.incrementAndGet();

        remoteInfo = currentContext.remoteInfo;
    }

    void initForAsyncContext() {
        isStarted = true;
        Object asyncEntry;
        // A future registered for this thread takes precedence over the thread itself, and
        // findContext later matches and removes exactly this object.
        final Future<?> futureContext = FuturesRegistry.get();
        if (futureContext != null) {
            asyncEntry = futureContext;
        }
        else {
            asyncEntry = Thread.currentThread();
        }
        parentAsyncEntities.add(asyncEntry);
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    // only stops once the root context is gone or already stopped
    @Override
    protected void stop() {
        if (rootContext == null || rootContext.isStopped()) {
            super.stop();
        }
    }

}
