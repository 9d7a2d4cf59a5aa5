/*
 * Builds a graph of CompletableFuture tasks and times them against the current request.
 * Instrumented code first calls createNewTask, which parks the new task in a thread-local. It then
 * calls registerTask on the same thread to bind that task to its origin object, and addParent can
 * link further parents later. startTask looks the task up by origin, hands it to the request's
 * AsyncTask collector and starts its stopwatch, and stopTask stores the elapsed time. Tasks are
 * keyed weakly by origin and names by class, so entries go once the key is collected.
 */
package com.talnolio.xrebel.async.completablefuture.sdk;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.collect.MapMaker;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.async.AsyncTask;
import com.talnolio.xrebel.sdk.async.AsyncTaskListener;
import com.talnolio.xrebel.sdk.async.CompletableFutureTask;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.time.Stopwatch;

import java.util.Map;

@Singleton
public class CompletableFutureCollector {

  private static final Logger log = LoggerFactory.getLogger(CompletableFutureCollector.class.getSimpleName());

  /**
   * Maps each origin object to its task. Weak keys are compared by identity, so two equal but
   * distinct origins get separate entries.
   */
  private final Map<Object, CompletableFutureTask> taskMap = new MapMaker().weakKeys().makeMap();   //todo multi map?
  /**
   * Maps a class to the display name getName uses in place of the runtime class name. Slashes in a
   * stored name become dots.
   */
  public static final Map<Object, String> NAME_MAP = new MapMaker().weakKeys().makeMap();

  /**
   * Holds the task built by createNewTask until registerTask on the same thread binds it to an
   * origin.
   */
  private final ThreadLocal<CompletableFutureTask> currentTask = new ThreadLocal<CompletableFutureTask>();
  /**
   * Set by setCurrentParent and read back by getCurrentParent; cleanThreadLocals clears it
   * together with currentTask.
   */
  private final ThreadLocal<Object> currentParent = new ThreadLocal<Object>();

  private final AsyncTaskListener asyncTaskListener;

  @Inject
  public CompletableFutureCollector(Optional<AsyncTaskListener> listener) {
    // With no bound listener this stays null, and startTask then skips the notification.
    this.asyncTaskListener = listener.orNull();
  }

  public void createNewTask(Object target, String method, Object... parentOrigins) {
    if (target == null) {
      return;
    }
    String className = getName(target);
    // Only an explicit null array takes this path. A call with no parent arguments passes an empty
    // array, and the loop below runs zero times.
    if (parentOrigins == null) {
      CompletableFutureTask task = new CompletableFutureTask(className, method, new AsyncTask[0]);
      currentTask.set(task);
      return;
    }
    CompletableFutureTask[] parents = new CompletableFutureTask[parentOrigins.length];
    CompletableFutureTask newTask = new CompletableFutureTask(className, method, parents);
    for (int i = 0; i < parents.length; i++) {
      Object origin = parentOrigins[i];
      CompletableFutureTask parent = taskMap.get(origin);
      // An origin without a task gets a placeholder named unknown, stored so that later lookups of
      // the same origin share it.
      if (parent == null) {
        log.warn("Parent {} not found for {}", i, newTask);
        parent = new CompletableFutureTask("unknown", "unknown", new AsyncTask[0]);
        taskMap.put(origin, parent);
      }
      parents[i] = parent;
      parent.children.add(newTask);
    }
    // Nothing is registered yet; the task stays on this thread until registerTask names its
    // origin.
    currentTask.set(newTask);
  }

  private String getName(Object target) {
    String className = target.getClass().getName();
    // The name lookup uses the target's class, not the target itself.
    if (NAME_MAP.containsKey(target.getClass())) {
      className = NAME_MAP.get(target.getClass());
      className = className.replaceAll("/", ".");
    } else if (className.contains("$$Lambda$")) {
      int dollarIndex = className.lastIndexOf('/');
      if (dollarIndex != -1) {
        className = className.substring(0, dollarIndex);
      }
      className.replace(".", "/");
    } else {
      // Any other target is named by itself when it is a String, otherwise by its toString, not by
      // its class.
      if (target instanceof String) {
        className = (String) target;
      } else {
        className = target.toString();
      }
    }
    return className;
  }

  /**
   * Binds this thread's pending task to origin and clears it. A second call without a new
   * createNewTask therefore only logs a warning.
   */
  public void registerTask(Object origin) {
    CompletableFutureTask task = currentTask.get();
    if (task == null) {
      log.warn("No task found");
      return;
    }
    taskMap.put(origin, task);
    currentTask.remove();
  }

  /**
   * Appends one parent to an already registered task by copying its parents into an array one
   * longer; with two parents, the new one lands at index 2. A null parentOrigin leaves the task
   * unchanged.
   */
  public void addParent(Object origin, Object parentOrigin) {
    CompletableFutureTask task = taskMap.get(origin);
    if (task == null) {
      log.warn("No task to add parent to");
      return;
    }
    if (parentOrigin == null) return;
    CompletableFutureTask parent = taskMap.get(parentOrigin);
    if (parent == null) {
      log.warn("Parent not found for {}", task);
      parent = new CompletableFutureTask("unknown", "unknown", new AsyncTask[0]);
      taskMap.put(parentOrigin, parent);
    }
    AsyncTask[] array = new AsyncTask[task.parents.length + 1];
    System.arraycopy(task.parents, 0, array, 0, task.parents.length);
    array[array.length - 1] = parent;
    parent.children.add(task);
    task.parents = array;
  }

  public AsyncTask startTask(Object origin) {
    return startTask(origin, null);
  }

  public void setCurrentParent(Object origin) {
    currentParent.set(origin);
  }

  public Object getCurrentParent() {
    return currentParent.get();
  }

  public void cleanThreadLocals() {
    currentTask.remove();
    currentParent.remove();
  }

  /**
   * Returns null when this thread has no primary request context or origin has no registered task,
   * so stopTask must accept null. When orOrigin maps to a task, that task becomes actualParent;
   * otherwise only a warning is logged.
   */
  public AsyncTask startTask(Object oneOfOrigins, Object orOrigin) {
    RequestContext context = CurrentSinks.getPrimaryContext();
    if (context == null) {
      log.debug("No context for CF");
      return null;
    }
    CompletableFutureTask task = taskMap.get(oneOfOrigins);
    if (task == null) {
      log.warn("No task to start");
      return null;
    }
    if (orOrigin != null) {
      CompletableFutureTask orParent = taskMap.get(orOrigin);
      if (orParent == null) {
        log.warn("Parent for or-task {} not found", task);
      } else {
        task.actualParent = orParent;
      }
    }
    if (asyncTaskListener != null) {
      asyncTaskListener.registerTask(task);
    }
    task.stopWatch = new Stopwatch();
    context.getCollectorOrDefault(AsyncTask.class).add(task);
    return task;
  }

  public void stopTask(AsyncTask task) {
    if (task == null) return;
    // Records the elapsed time of the stopwatch created in startTask.
    task.timeMeasurement = task.stopWatch.stop();
  }
}
