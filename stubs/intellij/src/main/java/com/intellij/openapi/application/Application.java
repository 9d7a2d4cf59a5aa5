// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.messages.MessageBus;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface Application extends Disposable {
    MessageBus getMessageBus();
    <T> T getService(Class<T> serviceClass);
    Future<?> executeOnPooledThread(Runnable action);
    <T> Future<T> executeOnPooledThread(Callable<T> action);
    void invokeLater(Runnable runnable);
    void invokeLater(Runnable runnable, ModalityState state);
    void invokeAndWait(Runnable runnable);
    void invokeAndWait(Runnable runnable, ModalityState state);
    boolean isDispatchThread();
    boolean isHeadlessEnvironment();
    boolean isUnitTestMode();
    boolean isWriteAccessAllowed();
    boolean isWriteThread();
    void restart();
    void runReadAction(Runnable action);
    <T> T runReadAction(Computable<T> computation);
    <T, E extends Throwable> T runReadAction(ThrowableComputable<T, E> computation) throws E;
    void runWriteAction(Runnable action);
    <T> T runWriteAction(Computable<T> computation);
    <T, E extends Throwable> T runWriteAction(ThrowableComputable<T, E> computation) throws E;
}
