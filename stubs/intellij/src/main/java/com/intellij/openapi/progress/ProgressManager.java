// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;

/** Background tasks run on a pooled thread, each with its own indicator; the indicator of the running task is per thread. */
public class ProgressManager {
    private static final ProgressManager INSTANCE = new ProgressManager();
    private static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();

    public static ProgressManager getInstance() { return INSTANCE; }

    public ProgressIndicator getProgressIndicator() { return CURRENT.get(); }

    public void run(Task task) {
        // A modal task runs on the calling thread with no dialog.
        if (task.isModal()) runTask(task, new ProgressIndicatorBase());
        else ApplicationManager.getApplication().executeOnPooledThread(() -> runTask(task, new ProgressIndicatorBase()));
    }

    private void runTask(Task task, ProgressIndicator indicator) {
        try {
            runProcess(() -> task.run(indicator), indicator);
            if (indicator.isCanceled()) task.onCancel(); else task.onSuccess();
        } catch (ProcessCanceledException e) {
            task.onCancel();
        } catch (Throwable t) {
            task.onThrowable(t);
        } finally {
            task.onFinished();
        }
    }

    public void runProcess(Runnable process, ProgressIndicator progress) {
        ProgressIndicator previous = CURRENT.get();
        CURRENT.set(progress);
        try {
            if (progress != null && !progress.isRunning()) progress.start();
            process.run();
        } finally {
            if (progress != null) progress.stop();
            CURRENT.set(previous);
        }
    }

    public <T> T runProcess(Computable<T> process, ProgressIndicator progress) {
        Object[] result = new Object[1];
        runProcess(() -> result[0] = process.compute(), progress);
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    /**
     * Runs on the calling thread; the title, canBeCanceled and project are ignored.
     */
    public <T, E extends Exception> T runProcessWithProgressSynchronously(ThrowableComputable<T, E> process, String progressTitle, boolean canBeCanceled, Project project) throws E {
        ProgressIndicator previous = CURRENT.get();
        ProgressIndicator indicator = new ProgressIndicatorBase();
        CURRENT.set(indicator);
        try {
            indicator.start();
            return process.compute();
        } finally {
            indicator.stop();
            CURRENT.set(previous);
        }
    }

    public boolean runProcessWithProgressSynchronously(Runnable process, String progressTitle, boolean canBeCanceled, Project project) {
        runProcessWithProgressSynchronously(() -> { process.run(); return null; }, progressTitle, canBeCanceled, project);
        // Always true here; the platform gives false when the user cancels.
        return true;
    }
}
