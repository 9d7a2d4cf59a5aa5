// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.concurrency;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface Promise<T> {
    Promise<T> onSuccess(Consumer<? super T> handler);
    Promise<T> onError(Consumer<? super Throwable> handler);
    T blockingGet(int timeout, TimeUnit timeUnit) throws java.util.concurrent.TimeoutException, java.util.concurrent.ExecutionException;
}
