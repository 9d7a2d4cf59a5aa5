/*
 * Tracks whether the IDE is compiling and tells registered BuildStatusListeners when a compile
 * starts and ends. BeforeTask and AfterTask are compile tasks that look up this per-project
 * service and call beforeTask and markCompilationDone. The isCompiling flag pairs the two calls,
 * so each start yields one started and one ended notification. A poller on a single-thread
 * executor also ends the compile when CompilerManager reports no active compilation, in case
 * AfterTask is not reached. After dispose, both paths do nothing.
 */
package com.talnolio.javarebel.idea.plugin.build.info;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileTask;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.build.info.BuildInfoProvider;

/**
 * Provides notifications about IDE compilation.
 */
public class CompileTaskBuildInfoProvider implements BuildInfoProvider, Disposable {

  private static final Log log = Log.getInstance(CompileTaskBuildInfoProvider.class);

  private final AtomicBoolean isCompiling = new AtomicBoolean(false);
  /**
   * A concurrent set, so listeners can be added while a notify loop is iterating; adding the same
   * listener twice keeps only one entry.
   */
  private final Set<BuildStatusListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());

  /**
   * Runs only the compile-status poller and is shut down in dispose.
   */
  ScheduledExecutorService executor;

  /**
   * Checks for end of compilation. Keep in mind that this is the secondary
   * method of marking it finished. Primary is notified from an AfterTask.
   */
  private volatile ScheduledFuture<?> compilationStatusChecker;

  /**
   * Set by dispose; once it is true, beforeTask and markCompilationDone return without notifying
   * anyone.
   */
  private volatile boolean isShutDown = false;

  public static CompileTaskBuildInfoProvider getInstance(Project project) {
    return project.getService(CompileTaskBuildInfoProvider.class);
  }

  /**
   * The project argument is not used; each service instance creates its own executor.
   */
  public CompileTaskBuildInfoProvider(Project project) {
    executor = ExecutorUtil.newSingleThreadExecutor("rebel-compileinfo-%d");
  }


  public static class BeforeTask implements CompileTask {
    public BeforeTask() {
    }

    public BeforeTask(Project project) {
    }

    public boolean execute(CompileContext compileContext) {
      getInstance(compileContext.getProject()).beforeTask(compileContext);
      // Returning true lets the compilation go on.
      return true;
    }
  }

  /**
   * Marks the compilation finished; the start is caught by BeforeTask.
   */
  public static class AfterTask implements CompileTask {
    public AfterTask() {
    }

    public AfterTask(Project project) {
    }

    public boolean execute(CompileContext compileContext) {
      getInstance(compileContext.getProject()).markCompilationDone();
      return true;
    }
  }

  @Override
  public void registerBuildStatusListener(BuildStatusListener listener) {
    listeners.add(listener);
  }

  @Override
  public void dispose() {
    // The flag is set first, so a poll that is already running reaches markCompilationDone and
    // returns without notifying.
    isShutDown = true;
    if (compilationStatusChecker != null) {
      compilationStatusChecker.cancel(true);
    }
    executor.shutdown();
  }


  private void beforeTask(CompileContext compileContext) {
    // getAndSet(true) lets only the first BeforeTask of a compile schedule the poller and notify;
    // a second BeforeTask before the end finds the flag already true and does nothing.
    if (!isShutDown && !isCompiling.getAndSet(true)) {
      // Polls first after 2 seconds and then 2 seconds after each check; if compilation stops at 5
      // s and AfterTask never runs, the check at about 6 s ends it.
      compilationStatusChecker = executor.scheduleWithFixedDelay(
          () -> {
            if (!CompilerManager.getInstance(compileContext.getProject()).isCompilationActive()) {
              log.warn("Notifying end via scheduled thread isCompilationActive polling, AfterTask should be the primary notifier in most cases");
              markCompilationDone();
            }
          },
          2L, 2L, TimeUnit.SECONDS);

      // Listeners hear started only after the poller has been scheduled.
      notifyStarted();
    }
  }

  private void markCompilationDone() {
    if (!isShutDown) {
      // Whichever of AfterTask and the poller runs first flips the flag, cancels the poller and
      // notifies ended; the other then finds false and only logs a warning.
      if (isCompiling.getAndSet(false)) {
        compilationStatusChecker.cancel(true);
        notifyEnded();
      } else {
        log.warn("Got compile end, but we have not had a start");
      }
    }
  }


  private void notifyStarted() {
    log.info("BEGIN IDE COMPILATION, notifying {} listener(s)", listeners.size());
    for (BuildStatusListener listener : listeners) {
      listener.started();
    }
  }

  private void notifyEnded() {
    log.info("END IDE COMPILATION, notifying {} listener(s)", listeners.size());
    for (BuildStatusListener listener : listeners) {
      listener.ended();
    }
  }


}
