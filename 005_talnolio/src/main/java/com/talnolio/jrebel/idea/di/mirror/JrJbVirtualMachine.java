/*
 * Offers future-returning versions of virtual-machine queries and control calls. Class and thread
 * lists are fetched asynchronously from the underlying VirtualMachineImpl and wrapped against the
 * delegate's virtual machine. Resume and suspend run synchronously on the delegate and report the
 * outcome as a completed or failed future.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.jetbrains.jdi.VirtualMachineImpl;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.VmUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class JrJbVirtualMachine extends JrJbMirror<JRVirtualMachine> {
    public JrJbVirtualMachine(final JRVirtualMachine delegate) {
        super(delegate);
    }

    public CompletableFuture<List<ReferenceType>> allClassesAsync() {
        // Raw classes are wrapped so callers receive the delegate's mirror types rather than the
        // implementation's.
        return ((VirtualMachineImpl) delegate().underlying()).allClassesAsync()
                .thenApply((resultList) -> JRWrapper.wrapReferenceTypes(delegate().virtualMachine(), resultList));
    }

    public CompletableFuture<List<ThreadReference>> allThreadsAsync() {
        return ((VirtualMachineImpl) delegate().underlying()).allThreadsAsync()
                .thenApply((resultList) -> JRWrapper.wrapThreadReferences(
                        delegate().virtualMachine(), VmUtil.filterThreads(resultList)));
    }

    public CompletableFuture<Void> resumeAsync() {
        try {
            // The resume runs on the calling thread, so the future is already complete when
            // returned; any exception becomes a failed future.
            delegate().resume();
            return CompletableFuture.completedFuture(null);
        } catch (Exception ex) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(ex);
            return f;
        }
    }

    public CompletableFuture<Void> suspendAsync() {
        try {
            // Follows the same synchronous pattern as resumeAsync.
            delegate().suspend();
            return CompletableFuture.completedFuture(null);
        } catch (Exception ex) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(ex);
            return f;
        }
    }
}
