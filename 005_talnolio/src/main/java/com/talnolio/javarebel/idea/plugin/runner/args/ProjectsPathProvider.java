/*
 * Maps the JRebel project ids found in each IDE module's rebel.xml to that module's root directory
 * and keeps the results in a concurrent map that callers read through getProjects. A module
 * listener passes newly added modules to queueBackgroundScanTask. That method pushes a scan
 * request onto a shared deque and starts the single background task only when the isRunning flag
 * flips from false to true. The background task drains the deque, reading each rebel.xml under a
 * read action. It stores each id-to-root pair and registers it as a path variable in the default
 * JRebel configuration. A cancel puts the current request back on the queue, while a second cancel
 * within ten seconds empties the queue.
 */
package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.ModuleListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.xml.GradleXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.XMLEntity;
import com.talnolio.jrebel.configuration.ProjectIdsExtractor;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.args.LaunchingArgs;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ProjectsPathProvider implements LaunchingArgs.DefaultProjectPathsProvider {
  private static final Log log = Log.getInstance(ProjectsPathProvider.class);

  private final Project project;
  /**
   * Keyed by project id, so a later scan that finds the same id replaces the earlier root
   * directory; it is written by the background task while other threads may read it.
   */
  private final Map<String, File> projectPaths;
  private final ModuleScanTask moduleScanner;


  /**
   * Evaluated once when the class loads; when true, each request captures a Throwable at enqueue
   * time so the caller's stack can be logged when the scan actually runs.
   */
  private static final boolean TRACE_SCANREQUEST_QUEUEING =
    log.isTraceEnabled() && RebelConf.getBooleanOrDefault("rebel.ide.log.trace-scanrequest-queueing", false);

  public static ProjectsPathProvider getInstance(@NotNull Project project) {
    return project.getService(ProjectsPathProvider.class);
  }

  public ProjectsPathProvider(@NotNull Project project) {
    projectPaths = new ConcurrentHashMap<>();
    moduleScanner = new ModuleScanTask();
    this.project = project;
  }

  public static class ProjectsPathProviderModuleListener implements ModuleListener {

    @Override
    public void modulesAdded(@NotNull Project project, @NotNull List<? extends Module> modules) {
      ProjectsPathProvider provider = ProjectsPathProvider.getInstance(project);
      for (Module module : modules) {
        log.debug("Module added: {}, queueing rebel.xml scan", module.getName());
        // Each module gets its own request, but all requests share the one background task.
        provider.queueBackgroundScanTask(module);
      }
    }
  }

  public void queueBackgroundScanTask(@NotNull Module module) {
    // Gradle source-set modules are dropped before any request is created, so they never reach the
    // queue.
    if (GradleXmlUtils.isGradleModule(module) && RebelXmlUtils.isModuleTypeSourceSet(module)) {
      log.warn("Module {} is a Gradle sourceSet and will be skipped from scanning", module.getName());
      return;
    }
    ModuleScanRequest scanRequest = new ModuleScanRequest(module,
      TRACE_SCANREQUEST_QUEUEING ? new Throwable() : null
    );
    // push adds at the head and the task pops from the head, so the most recently queued module is
    // scanned first.
    moduleScanner.taskQueue.push(scanRequest);
    // The compare-and-set lets only one caller start the task; requests pushed while it runs are
    // picked up by its drain loop, which rechecks the deque on each pass.
    if (moduleScanner.isRunning.compareAndSet(false, true)) {
      Application app = ApplicationManager.getApplication();
      // On a write thread that is not the dispatch thread, starting the task is deferred with
      // invokeLater; on any other thread it is queued at once.
      if (app.isWriteThread() && !app.isDispatchThread()) {
        app.invokeLater(() -> moduleScanner.queue());
      } else {
        moduleScanner.queue();
      }

    }
  }


  @NotNull
  private Collection<ProjectPath> calculateProjectPaths(Module module, ProgressIndicator monitor) {
    long st = System.nanoTime();
    Path moduleRootDir = RebelXmlUtils.getModulePath(module);
    RebelXML rebelXML;
    try {
      rebelXML = RebelXML.getInstance(module);
    } catch (IllegalStateException ise) {
      // Exception type is matched by its simple name
      if (ise.getClass().getSimpleName().equals("AlreadyDisposedException")) {
        log.warn("Can't compute project paths, dependent module is disposed", ise);
        return Collections.emptyList();
      } else {
        // Any other IllegalStateException propagates out of the drain loop; the finally block
        // still clears isRunning, and the remaining requests wait for the next enqueue.
        throw ise;
      }
    }
    // For IDE-generated rebel.xml whose cached location sits directly in the module root or the
    // project base directory, the location is refreshed before the file is read.
    if (new IntellijIdeModule(module).isIdeRebelXmlGenerationType()) {
      Path cachedParent = rebelXML.getPath().getParent();
      String projectBase = module.getProject().getBasePath();

      if (cachedParent != null && (cachedParent.equals(moduleRootDir) || (projectBase != null && cachedParent.equals(Path.of(projectBase))))) {
        rebelXML.updateForLocationChange();
      }
    }

    List<ProjectPath> projectPaths = new ArrayList<>();
    log.debug("Using rebel.xml at '{}' to scan for project id-s, exists: {}", rebelXML.locationInfo(), rebelXML.exists());
    for (String projectId : getProjectIdsFromRebelXml(rebelXML, monitor)) {
      log.debug("Found '{}' projectId in {}, map to project root {}", projectId, rebelXML.locationInfo(), moduleRootDir);
      // Every id from one rebel.xml maps to the same module root directory.
      ProjectPath projectPath = new ProjectPath(projectId, moduleRootDir.toFile());
      projectPaths.add(projectPath);
    }
    log.info("Collecting project paths in {} took {} ms, {} project ids collected",
      module.getName(),
      TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - st),
      projectPaths.size()
    );
    return projectPaths;
  }

  @NotNull
  public Map<String, File> getProjects() {
    return projectPaths;
  }


  /**
   * Returns an empty list for a missing file, blank content or any exception (logged as a
   * warning), so one bad rebel.xml does not stop the scan of the other modules.
   */
  private @NotNull Collection<String> getProjectIdsFromRebelXml(@NotNull final RebelXML rebelXML,
                                                                ProgressIndicator monitor) {
    try {
      if (!rebelXML.exists()) {
        return Collections.emptyList();
      }
      monitor.setText2("Analyzing " + rebelXML.locationInfo());
      XMLEntity.XMLFileTask<InputStream> contentTask = rebelXML.getContent();
      ThrowableComputable<String, Exception> readAction = () -> {
        try (InputStream is = contentTask.run()) {
          return IOUtils.toString(is, Charset.defaultCharset());
        }
      };

      // The stream is opened and read inside a read action, and the content is decoded with the
      // platform default charset.
      String contents = ApplicationManager.getApplication().runReadAction(readAction);
      if (contents == null || contents.trim().length() == 0) {
        log.info("rebel.xml contents was empty for:{}", rebelXML.getPath());
        return Collections.emptyList();
      } else {
        log.trace("rebel.xml contents used for analyzing:{}\n{}", rebelXML.getPath(), contents);
      }
      return new ProjectIdsExtractor(contents).getProjectIds();
    } catch (Exception e) {
      log.warn(e);
      return Collections.emptyList();
    }
  }

  private static class ProjectPath {
    public final String moduleId;
    public final File moduleRoot;

    private ProjectPath(String moduleId, File moduleRoot) {
      this.moduleId = moduleId;
      this.moduleRoot = moduleRoot;
    }
  }

  private class ModuleScanRequest {
    final Module module;
    final Throwable enqueueTrace;

    ModuleScanRequest(@NotNull Module module, @Nullable Throwable enqueueTrace) {
      this.module = module;
      this.enqueueTrace = enqueueTrace;
    }

    /**
     * Disposed modules are skipped silently, which covers modules removed after their request was
     * queued.
     */
    public void run(@NotNull ProgressIndicator progressIndicator) {
      if (module.isDisposed()) {
        return; // Skip scan operation for disposed modules
      }
      progressIndicator.setText("JRebel: scanning module " + module.getName());
      if (enqueueTrace != null) {
        log.trace("Scan task queued from:", enqueueTrace);
      }
      for (ProjectPath projectPath : calculateProjectPaths(module, progressIndicator)) {
        // Each pair goes both into the local map and into the default JRebel configuration as a
        // path variable.
        projectPaths.put(projectPath.moduleId, projectPath.moduleRoot);
        JRebelConfiguration.getDefault().addProjectPathVariable(projectPath.moduleId, projectPath.moduleRoot);
      }
    }
  }

  private class ModuleScanTask extends Task.Backgroundable {
    /**
     * Length of the window, in seconds, within which a second cancel clears the whole queue.
     */
    static final int CANCEL_TIMEOUT_SEC = 10;

    /**
     * Time of the most recent cancel, or null after the queue has been cleared.
     */
    final AtomicReference<Instant> lastCancel = new AtomicReference<>();
    final Deque<ModuleScanRequest> taskQueue = new ConcurrentLinkedDeque<>();
    final AtomicBoolean isRunning = new AtomicBoolean();

    ModuleScanTask() {
      super(ProjectsPathProvider.this.project, "JRebel: Scanning for project path variables");
    }

    @Override
    public void run(@NotNull ProgressIndicator progressIndicator) {
      progressIndicator.setIndeterminate(false);
      progressIndicator.setFraction(0.0);
      int finishedTasks = 0;
      ModuleScanRequest currentTask = null;
      try {
        // Progress is measured against the length at the start; with 4 requests queued, each
        // finished request adds 0.25 to the fraction.
        int queueLength = taskQueue.size();
        while (!taskQueue.isEmpty()) {
          progressIndicator.setText("");
          progressIndicator.setText2("");
          currentTask = taskQueue.pop();
          // Cancellation is checked after popping, so the popped request is passed to cancel and
          // can be put back.
          if (progressIndicator.isCanceled()) {
            cancel(currentTask);
            return;
          }
          currentTask.run(progressIndicator);
          finishedTasks++;
          progressIndicator.setFraction(1.0D * finishedTasks / queueLength);
        }
      }
      catch(ProcessCanceledException ignored) {
        cancel(currentTask);
      } finally {
        // Reset so that the next queued request starts a new scan
        isRunning.set(false);
      }
    }

    /**
     * Example: a cancel at t=0 stores the time and requeues the request; a cancel at t=4s falls
     * inside the window, clears the queue and resets lastCancel, so the next cancel requeues
     * again. With a null request, only the timestamp changes.
     */
    private void cancel(ModuleScanRequest currentTask) {
      Instant now = Instant.now();
      Instant prevCancel = lastCancel.getAndSet(now);
      if (currentTask != null) {
        if (prevCancel != null && Duration.between(prevCancel, now).getSeconds() < CANCEL_TIMEOUT_SEC) {
          log.warn("User canceled scan task second time in 10sec, purging task queue");
          taskQueue.clear();
          lastCancel.set(null);
        } else {
          taskQueue.push(currentTask);
          log.info("Scan task for {} canceled by user request, returning to queue", currentTask.module);
        }
      }
    }
  }

}
