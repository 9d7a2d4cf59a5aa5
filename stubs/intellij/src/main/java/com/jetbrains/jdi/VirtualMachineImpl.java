// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.jetbrains.jdi;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class VirtualMachineImpl implements VirtualMachine {
    public CompletableFuture<List<ReferenceType>> allClassesAsync() { return CompletableFuture.completedFuture(allClasses()); }
    public CompletableFuture<List<ThreadReference>> allThreadsAsync() { return CompletableFuture.completedFuture(allThreads()); }
}
