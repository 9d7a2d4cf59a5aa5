/*
 * Gives a thread mirror a future-returning API. Name, status and suspension state come
 * asynchronously from the underlying ThreadReferenceImpl, while frame count and frames are
 * computed synchronously through the delegate and handed back as completed futures. Exceptions
 * thrown in these calls are returned as failed futures, but resumeAsync lets them propagate.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.jetbrains.jdi.ThreadReferenceImpl;
import com.sun.jdi.StackFrame;
import com.talnolio.jdi.JRThreadReference;
import com.talnolio.jdi.util.log.Logger;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class JrJbThreadReference extends JrJbObjectReference<JRThreadReference> {
    /**
     * Used only by resumeAsync to trace resume requests.
     */
    private static final Logger log = Logger.getLogger("tr");

    public JrJbThreadReference(final JRThreadReference delegate) {
        super(delegate);
    }

    @Override
    protected ThreadReferenceImpl underlying() {
        return (ThreadReferenceImpl) super.underlying();
    }

    public CompletableFuture<String> nameAsync() {
        try {
            return underlying().nameAsync();
        } catch (Exception ex) {
            CompletableFuture<String> f = new CompletableFuture<>();
            f.completeExceptionally(ex);
            return f;
        }
    }

    public CompletableFuture<Integer> statusAsync() {
        try {
            return underlying().statusAsync();
        } catch (Exception ex) {
            CompletableFuture<Integer> f = new CompletableFuture<>();
            f.completeExceptionally(ex);
            return f;
        }
    }

    public CompletableFuture<Boolean> isSuspendedAsync() {
        try {
            return underlying().isSuspendedAsync();
        } catch (Exception ex) {
            CompletableFuture<Boolean> f = new CompletableFuture<>();
            f.completeExceptionally(ex);
            return f;
        }
    }

    public CompletableFuture<Integer> frameCountAsync() {
        try {
            // The count is read on the calling thread, so any blocking happens before this method
            // returns.
            final int count = delegate().frameCount();
            return CompletableFuture.completedFuture(count);
        } catch (Exception ex) {
            CompletableFuture<Integer> f = new CompletableFuture<>();
            f.completeExceptionally(ex);
            return f;
        }
    }

    /**
     * Returns the frames in the range given by start and length.
     */
    public CompletableFuture<List<StackFrame>> framesAsync(final int start, final int length) {
        // Frames come from the delegate, not the underlying implementation; any exception it
        // throws becomes a failed future.
        try {
            final List<StackFrame> frames = delegate().frames(start, length);
            return CompletableFuture.completedFuture(frames);
        } catch (Exception ex) {
            CompletableFuture<List<StackFrame>> f = new CompletableFuture<>();
            f.completeExceptionally(ex);
            return f;
        }
    }

    public CompletableFuture<StackFrame> frameAsync(final int index) {
        try {
            final StackFrame frame = delegate().frame(index);
            return CompletableFuture.completedFuture(frame);
        } catch (Exception ex) {
            CompletableFuture<StackFrame> f = new CompletableFuture<>();
            f.completeExceptionally(ex);
            return f;
        }
    }

    public CompletableFuture<Void> resumeAsync() {
        // The notice is given before the resume request, so it precedes any change the resume
        // causes.
        delegate().threadStateMayHaveChanged();
        // Name and suspend count are read from the delegate only when logging is enabled.
        if (log.isEnabled()) {
            log.log("async resume thread " + delegate().name() + " " + delegate().suspendCount());
        }
        // Exceptions from the notice, logging or this call reach the caller directly instead of
        // becoming a failed future.
        return underlying().resumeAsync();
    }
}
