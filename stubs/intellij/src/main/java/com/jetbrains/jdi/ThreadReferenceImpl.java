// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.jetbrains.jdi;

import com.sun.jdi.ThreadReference;
import java.util.concurrent.CompletableFuture;

public abstract class ThreadReferenceImpl implements ThreadReference {
    public CompletableFuture<String> nameAsync() { return CompletableFuture.completedFuture(name()); }
    public CompletableFuture<Integer> statusAsync() { return CompletableFuture.completedFuture(status()); }
    public CompletableFuture<Boolean> isSuspendedAsync() { return CompletableFuture.completedFuture(isSuspended()); }
    public CompletableFuture<Void> resumeAsync() { resume(); return CompletableFuture.completedFuture(null); }
}
