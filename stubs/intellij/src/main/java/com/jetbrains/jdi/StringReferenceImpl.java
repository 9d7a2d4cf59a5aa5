// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.jetbrains.jdi;

import com.sun.jdi.StringReference;
import java.util.concurrent.CompletableFuture;

public abstract class StringReferenceImpl implements StringReference {
    public CompletableFuture<String> valueAsync() { return CompletableFuture.completedFuture(value()); }
}
