package com.talnolio.jrebel.remoting.fsobserver.manager;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

/**
 * Keeps one {@link FileEventProcessor} per project of the IDE's type T and starts their syncs.
 */
public abstract class FileEventProcessorManager<T> {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(FileEventProcessorManager.class);

  /**
   * Concurrent, so computeIfAbsent makes at most one processor per project even from several
   * threads. Keys rely on T's equals and hashCode.
   */
  private final Map<T, FileEventProcessor> processors = new ConcurrentHashMap<T, FileEventProcessor>();

  protected abstract FileEventProcessor createFileEventProcessor(T project);

  protected abstract String getName(T project);

  public FileEventProcessor createProcessor(T project) {
    // Every call refreshes, including for a processor that already existed.
    FileEventProcessor processor = processors.computeIfAbsent(project, this::createFileEventProcessor);
    processor.refresh("Following changes of " + getName(project));
    return processor;
  }

  /** The project's processor; none for a project that has none yet, or for no project (null). */
  public FileEventProcessor getFileEventProcessor(T project) {
    // The null check is needed because ConcurrentHashMap.get throws on a null key.
    return project == null ? null : processors.get(project);
  }

  public void dispose(T project) {
    // A later sync for this project makes a new processor with no recorded state.
    processors.remove(project);
  }

  /** The project's rebel.xml or rebel-remote.xml changed, so its pending changes are listed again. */
  public void confChangedForProject(T project) {
    // Only refreshes existing processors; a project without one is ignored here.
    FileEventProcessor processor = processors.get(project);
    if (processor != null) {
      processor.refresh("Reading remote configuration of " + getName(project));
    }
  }

  /** Synchronizes each project to its servers; one without a processor gets one first. */
  public void syncChanges(RemotingContext context, List<T> projects) {
    syncChanges(context, projects, null);
  }

  /** Synchronizes each project to the given servers (null: to each project's servers). */
  public void syncChanges(RemotingContext context, List<T> projects, List<RemoteServerConfiguration> servers) {
    for (T project : projects) {
      // Unlike confChangedForProject, a missing processor is created here. The sync lists the
      // pending changes itself, so no refresh is needed first.
      FileEventProcessor processor = processors.computeIfAbsent(project, this::createFileEventProcessor);
      consoleLog.info("Synchronizing " + getName(project));
      processor.sync("Synchronizing " + getName(project), servers);
    }
  }
}
