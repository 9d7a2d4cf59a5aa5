// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.concurrency;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class Promises {
    private Promises() {}
    public static <T> Promise<T> resolvedPromise(T value) {
        return new Promise<T>() {
            @Override public Promise<T> onSuccess(Consumer<? super T> handler) { handler.accept(value); return this; }
            @Override public Promise<T> onError(Consumer<? super Throwable> handler) { return this; }
            @Override public T blockingGet(int timeout, TimeUnit timeUnit) { return value; }
        };
    }
}
