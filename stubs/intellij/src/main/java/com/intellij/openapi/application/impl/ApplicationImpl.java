// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.impl.SimpleMessageBus;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.*;
import javax.swing.SwingUtilities;

/**
 * The stand-in host's application: services are created on first request (no-argument constructor),
 * pooled work runs on a cached thread pool, UI work on the Swing event thread.
 */
public class ApplicationImpl implements Application {
    private final MessageBus messageBus = new SimpleMessageBus();
    private final ServiceContainer services = new ServiceContainer();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ApplicationImpl pooled thread");
        t.setDaemon(true);
        return t;
    });

    @Override public MessageBus getMessageBus() { return messageBus; }
    @Override public <T> T getService(Class<T> serviceClass) { return services.getService(serviceClass); }
    public <T> void registerService(Class<T> serviceClass, T instance) { services.register(serviceClass, instance); }
    @Override public Future<?> executeOnPooledThread(Runnable action) { return pool.submit(action); }
    @Override public <T> Future<T> executeOnPooledThread(Callable<T> action) { return pool.submit(action); }
    @Override public void invokeLater(Runnable runnable) { SwingUtilities.invokeLater(runnable); }
    /**
     * The modality state is ignored here, unlike IntelliJ, which queues the runnable by modality.
     */
    @Override public void invokeLater(Runnable runnable, ModalityState state) { SwingUtilities.invokeLater(runnable); }
    @Override public void invokeAndWait(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) { runnable.run(); return; }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }
    @Override public void invokeAndWait(Runnable runnable, ModalityState state) { invokeAndWait(runnable); }
    @Override public boolean isDispatchThread() { return SwingUtilities.isEventDispatchThread(); }
    @Override public boolean isHeadlessEnvironment() { return GraphicsEnvironment.isHeadless(); }
    @Override public boolean isUnitTestMode() { return false; }
    /**
     * Always true here; IntelliJ allows write access only on the write thread.
     */
    @Override public boolean isWriteAccessAllowed() { return true; }
    @Override public boolean isWriteThread() { return true; }
    @Override public void restart() {}
    /**
     * Runs at once without taking a read lock, unlike IntelliJ.
     */
    @Override public void runReadAction(Runnable action) { action.run(); }
    @Override public <T> T runReadAction(Computable<T> computation) { return computation.compute(); }
    @Override public <T, E extends Throwable> T runReadAction(ThrowableComputable<T, E> computation) throws E { return computation.compute(); }
    @Override public void runWriteAction(Runnable action) { action.run(); }
    @Override public <T> T runWriteAction(Computable<T> computation) { return computation.compute(); }
    @Override public <T, E extends Throwable> T runWriteAction(ThrowableComputable<T, E> computation) throws E { return computation.compute(); }
    @Override public void dispose() { pool.shutdownNow(); }
}
