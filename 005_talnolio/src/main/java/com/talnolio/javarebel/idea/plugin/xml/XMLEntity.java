/*
 * Tracks a module's XML file at a path built from a root folder plus the subclass's file name. It
 * looks up, refreshes, reads, copies, opens, backs up, restores and deletes that file through the
 * IDE's virtual file system. The current path lives in a LazyXMLFileInitializer holder that is
 * swapped when the location changes. Each holder creates one XMLFile, which caches the VirtualFile
 * and guards access with a read/write lock. Operations fetch the XMLFile from the holder current
 * at call time, so tasks returned by getContent and copyTo stay tied to that file. Deletion is
 * queued to the UI thread as a write command.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.module.ModuleUtil;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil;

/**
 * S is the concrete subclass, letting refresh return it typed without a cast at the call site.
 */
public abstract class XMLEntity<S extends XMLEntity<S>> {
  /**
   * Used as the requestor on every VFS delete that XMLFile.delete makes.
   */
  public static final Object DELETE_REQUESTOR = new Object();
  private static final Log log = Log.getInstance(XMLEntity.class);
  /**
   * Volatile because updateForLocationChange may replace it while other threads read the path or
   * file.
   */
  private volatile LazyXMLFileInitializer currentXMLFileHolder;
  private final Module module;

  public abstract Future<?> generate();

  public abstract ConfigurationSource getConfigurationSource();

  /**
   * forceNew is ignored here and the call goes to generate().
   */
  public Future<?> generate(boolean forceNew) {
    return generate();
  }

  /**
   * ensureLocation calls the abstract getFilename before the subclass constructor body runs, so
   * subclasses must return the name without relying on their own fields. The XMLFile is created
   * eagerly here.
   */
  public XMLEntity(@NotNull Module module, @NotNull Path xmlRootFolder) {
    this.module = module;
    final Path xmlLocation = ensureLocation(xmlRootFolder);
    LazyXMLFileInitializer xmlFileHolder = new LazyXMLFileInitializer(xmlLocation);
    xmlFileHolder.initializeXMLFile();
    currentXMLFileHolder = xmlFileHolder;
  }

  protected abstract @NotNull String getFilename();

  public void updateForLocationChange(@NotNull Path xmlRootFolder) {
    final Path newLocation = ensureLocation(xmlRootFolder);
    synchronized (this) {
      // A new holder is made only when the resolved path differs, so repeated calls with the same
      // folder keep the cached virtual file.
      if (!currentXMLFileHolder.location.equals(newLocation)) {
        currentXMLFileHolder = new LazyXMLFileInitializer(newLocation);
      }
    }
    // Acts on whichever holder is current; initialization is idempotent, so an unchanged holder is
    // left as it is.
    currentXMLFileHolder.initializeXMLFile();
  }

  public Path getPath() {
    return currentXMLFileHolder.location;
  }

  public String backupHash() {
    // The project base path and module name are joined with no separator before hashing.
    String backupId = module.getProject().getBasePath() + module.getName();
    return RebelConfBackupUtil.backupHash(backupId);
  }

  public void delete() {
    if (module.isDisposed()) {
      return;
    }
    // The flag defaults to true when unset. If the project backup is chosen and the module has no
    // root, the file is deleted without any backup.
    if (RebelConf.getBooleanOrDefault("rebel.ide.rebel_base_xml_backup", true)) {
      RebelConfBackupUtil.backupToRebelBase(backupHash(), getPath().toFile());
    }
    else {
      final Path moduleFileDir = ModuleUtil.getFirstModuleRoot(module);
      if (moduleFileDir != null) {
        RebelConfBackupUtil.backupToProject(moduleFileDir.toFile(), getPath().toFile(), RebelConfBackupUtil.Product.INTELLIJ);
      }
    }
    deleteXmlFile(currentXMLFileHolder.getXmlFile());
  }

  /**
   * invariantToken is passed unchanged to whichever restore runs.
   */
  public boolean restoreFromBackup(String invariantToken) {
    boolean rebelBaseBackup = RebelConf.getBooleanOrDefault("rebel.ide.rebel_base_xml_backup", true);
    boolean restoreSuccess = false;
    if (rebelBaseBackup) {
      restoreSuccess = RebelConfBackupUtil.restoreFromRebelBase(backupHash(), getPath().toFile(), invariantToken);
    }

    // The project backup is the fallback when the rebel base backup is disabled or did not
    // restore.
    if (!rebelBaseBackup || !restoreSuccess) {
      final Path moduleDir = ModuleUtil.getFirstModuleRoot(module);
      final RebelConfBackupUtil.Xml type = RebelConfBackupUtil.Xml.ofFile(getPath().toFile());
      final File xmlDestination = getPath().getParent().toFile();
      // An unrecognized file type, or a missing module root, leaves the result false.
      if (type != null) {
        restoreSuccess = moduleDir != null &&
                         RebelConfBackupUtil.restoreFromProject(moduleDir.toFile(), xmlDestination, type, RebelConfBackupUtil.Product.INTELLIJ, invariantToken);
      }
    }
    return restoreSuccess;
  }

  private void deleteXmlFile(XMLFile file) {
    Application app = ApplicationManager.getApplication();
    // Runs later on the UI thread inside a write action and a command that asks no undo
    // confirmation, so delete returns before the file is gone.
    app.invokeLater(() -> {
      app.runWriteAction((Runnable)() -> {
        CommandProcessor.getInstance().executeCommand(module.getProject(), file::delete, null, null, UndoConfirmationPolicy.DO_NOT_REQUEST_CONFIRMATION);
      });
    }, ModalityState.defaultModalityState());
  }

  private @NotNull Path ensureLocation(@NotNull Path xmlRoot) {
    // For example, root /proj/res with file name rebel-remote.xml gives
    // /proj/res/rebel-remote.xml.
    return xmlRoot.resolve(getFilename());
  }

  public static @NotNull Path createTempFolder(Module module) {
    Path tempDir;
    try {
      // The folder gets a "rebel-" plus module name prefix under the JRebel temp directory; any
      // IOException becomes an IllegalStateException.
      tempDir = Files.createTempDirectory(JRebelConfiguration.getDefault().getTempDirectory().toPath(), "rebel-" + module.getName());
      final Path testFile = Files.createTempFile("test", "");
      Files.delete(testFile);
    }
    catch (IOException e) {
      throw new IllegalStateException("Unable to create temp directory under " + JRebelConfiguration.getDefault().getTempDirectory(), e);
    }
    return tempDir;
  }

  public S refresh() {
    final XMLFile currentXMLFile = currentXMLFileHolder.getXmlFile();
    currentXMLFile.refresh();
    final VirtualFile xmlFile = currentXMLFile.getVirtualFile();
    // Listeners are notified only when the file resolves to a virtual file.
    if (xmlFile != null) {
      RebelXmlChangeManager.notifyModification(module, xmlFile);
    }
    // Unchecked cast, valid as long as each subclass names itself as S.
    return (S)this;
  }

  public XMLFileTask<InputStream> getContent() {
    final XMLFile currentXMLFile = currentXMLFileHolder.getXmlFile();
    // The XMLFile is captured now, but the stream is opened only when the task runs, and it is
    // null when no valid file exists then.
    return currentXMLFile::getInputStream;
  }

  public boolean exists() {
    return currentXMLFileHolder.getXmlFile().exists();
  }

  public void openFile() {
    // Refreshes before opening so a newly written file is found; any exception is logged, not
    // thrown.
    ApplicationManager.getApplication().runWriteAction((Runnable)() -> {
      try {
        final XMLFile xmlFile = currentXMLFileHolder.getXmlFile();
        xmlFile.refresh();
        FileEditorManager.getInstance(module.getProject()).openFile(xmlFile.getVirtualFile(), true);
      }
      catch (Exception e) {
        log.error(e);
      }
    });
  }

  public XMLFileTask<Boolean> copyTo(VirtualFile targetDir) {
    final XMLFile currentXMLFile = currentXMLFileHolder.getXmlFile();
    // The task returns false when there is no valid file or the target is the file's own folder;
    // an IOException from the copy reaches the caller.
    return () -> currentXMLFile.copy(targetDir);
  }

  public String locationInfo() {
    return currentXMLFileHolder.location.toString();
  }

  private static class XMLFile {
    private final Path location;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private VirtualFile virtualFile;

    private XMLFile(Path location) {
      this.location = location;
      // The first lookup does not refresh the VFS; refresh looks up again with refresh enabled so
      // files created on disk are found.
      this.virtualFile = VfsUtil.findFileByIoFile(location.toFile(), false);
    }

    private VirtualFile getVirtualFile() {
      return virtualFile;
    }

    private void refresh() {
      if (virtualFile != null && virtualFile.isValid()) {
        // A still-valid file is refreshed synchronously and non-recursively; an absent or invalid
        // one is looked up again.
        virtualFile.refresh(false, false);
      }
      else {
        virtualFile = VfsUtil.findFileByIoFile(location.toFile(), true);
      }
    }

    private boolean exists() {
      Lock lock = this.lock.readLock();
      lock.lock();
      try {
        // A missing or invalid cached file is looked up again before answering.
        if (virtualFile == null || !virtualFile.isValid()) {
          refresh();
        }
        return virtualFile != null && virtualFile.exists();
      }
      finally {
        lock.unlock();
      }
    }

    private InputStream getInputStream() throws IOException {
      Lock lock = this.lock.readLock();
      lock.lock();
      try {
        if (virtualFile == null || !virtualFile.isValid()) {
          // Callers get null rather than an exception when the file is missing.
          return null;
        }
        else {
          return virtualFile.getInputStream();
        }
      }
      finally {
        lock.unlock();
      }
    }

    private void delete() {
      // The write lock keeps the read-locked exists, read and copy calls out while the file is
      // removed.
      Lock lock = this.lock.writeLock();
      lock.lock();
      try {
        if (virtualFile != null && virtualFile.isValid()) {
          virtualFile.delete(DELETE_REQUESTOR);
        }
        else {
          log.warn("Virtual file doesn't exist: {}", location);
          try {
            // Falls back to deleting on disk; IO errors from the fallback are ignored.
            Files.deleteIfExists(location);
          }
          catch (IOException ignored) {
          }
        }
      }
      catch (Exception e) {
        // The same on-disk fallback applies when the VFS delete throws.
        log.warn("Unable to delete file: {}", location, e);
        try {
          Files.deleteIfExists(location);
        }
        catch (IOException ignored) {
        }
      }
      finally {
        lock.unlock();
      }
    }

    private boolean copy(VirtualFile targetDir) throws IOException {
      Lock lock = this.lock.readLock();
      lock.lock();
      try {
        if (virtualFile == null || !virtualFile.isValid()) {
          log.info("No XML file to copy");
          return false;
        }
        VirtualFile folder = virtualFile.getParent();
        // Copying into the file's own folder is skipped and reported as false.
        if (folder.equals(targetDir)) {
          log.info("XML files not moved because target folder is the same {}", targetDir);
          return false;
        }
        log.info("Copy XML file from {} to {}", folder, targetDir);
        VfsUtil.copy(this, virtualFile, targetDir);
        return true;
      }
      finally {
        lock.unlock();
      }
    }
  }

  /**
   * Creates the XMLFile once per location. The volatile flag gives getXmlFile a fast path without
   * locking; xmlFile is assigned before the flag is set, so a thread that sees true also sees the
   * file.
   */
  private static class LazyXMLFileInitializer {
    private volatile boolean initialized = false;
    private final Path location;
    private XMLFile xmlFile;

    private LazyXMLFileInitializer(Path location) {
      this.location = location;
    }

    private synchronized void initializeXMLFile() {
      // Repeat calls keep the first XMLFile and its cached virtual file.
      if (initialized) {
        return;
      }
      xmlFile = new XMLFile(location);
      initialized = true;
    }

    public @NotNull XMLFile getXmlFile() {
      if (!initialized) initializeXMLFile();
      return this.xmlFile;
    }
  }

  /**
   * A deferred file action that may throw IOException; the caller runs it when and where it
   * chooses.
   */
  public interface XMLFileTask<T> {
    T run() throws IOException;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " for Module '" + module.getName() + '\'' + ", xml dir '" + currentXMLFileHolder.location + '\'';
  }
}
