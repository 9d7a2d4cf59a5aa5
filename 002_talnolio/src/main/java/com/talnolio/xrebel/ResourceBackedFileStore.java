package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages a configuration file that is created and updated from versions bundled as system resources.
 */
public class ResourceBackedFileStore {
  protected static final Logger log = LoggerFactory.getLogger("Configuration");
  protected final File file;
  private final File backupDir;
  private final String resourceName;

  public ResourceBackedFileStore(File file, File backupDir, String resourceName) {
    this.file = file;
    this.backupDir = backupDir;
    this.resourceName = resourceName;
  }

  /** Return the contents of the file as a list of lines, or null if the file hasn't changed since {@code prevLastModified}. */
  public synchronized ConfigSnapshot readTrace(long prevLastModified) throws IOException {
    long lastModified = file.lastModified();
    // Returns null only when the file has a known timestamp, it equals the caller's previous one,
    // and the agent jar (which holds the embedded versions) is not newer than it.
    if (lastModified != 0 && prevLastModified == lastModified && AgentAccess.getAgentFileLastModified() <= prevLastModified) {
      return null;
    }

    ConfigurationFile cfgFile = loadConfiguration();
    return new ConfigSnapshot(cfgFile.getActiveLines(), lastModified);
  }

  /**
   * Checks if the current configuration is up-to-date with embedded versions.
   *
   * @return the current configuration, stored or updated if needed
   */
  public synchronized ConfigurationFile loadConfiguration() throws IOException {
    // Embedded versions are read as resourceName.0, resourceName.1, and so on, so the last entry
    // holds the highest version. With no embedded versions lastVersion is -1.
    List<ConfigurationFile> embeddedVersions = readVersions();
    int lastVersion = embeddedVersions.size() > 0 ? embeddedVersions.get(embeddedVersions.size() - 1).version : -1;

    if (file.exists()) {
      ConfigurationFile currentFile = ConfigurationFile.read(new FileInputStream(file), null);
      // A negative version in the stored file is replaced by a fresh copy, but only while
      // auto-update is enabled. Otherwise it falls through to the comparison and the merge.
      if (currentFile.version < 0 && isAutoUpdateEnabled()) {
        // version is not usable
        return storeInitialVersion(lastVersion);
      }
      else if (lastVersion == currentFile.version) {
        // no changes
        return currentFile;
      }
      else {
        // Also reached when the stored version is above the embedded one. In that case no embedded
        // version is newer, so the merge only rewrites the file and takes a backup.
        return mergeVersions(embeddedVersions, currentFile);
      }
    }
    else {
      return storeInitialVersion(lastVersion);
    }
  }

  private ConfigurationFile storeInitialVersion(int lastVersion) throws IOException {
    // The bundled base resource is stamped with lastVersion. This way a later load sees matching
    // versions and returns the file unchanged.
    ConfigurationFile current = ConfigurationFile.read(ClassLoader.getSystemResourceAsStream(resourceName), lastVersion);
    current.write(new FileOutputStream(file));
    log.info("Stored initial version of configuration file at {}", file);
    return current;
  }

  protected boolean isAutoUpdateEnabled() {
    return true;
  }

  /**
   * Probes consecutive numbered resources from 0 and stops at the first gap. With .0, .1 and .3
   * present, only 0 and 1 are returned.
   */
  protected List<ConfigurationFile> readVersions() {
    List<ConfigurationFile> embeddedVersions = new ArrayList<ConfigurationFile>();
    int version = 0;
    try {
      while (true) {
        InputStream in = ClassLoader.getSystemResourceAsStream(resourceName + "." + version);
        if (in != null) {
          embeddedVersions.add(ConfigurationFile.read(in, version));
        }
        else {
          break;
        }
        ++version;
      }
    }
    catch (IOException e) {
      /* ignore, keep the versions read so far */
    }
    return embeddedVersions;
  }

  /**
   * Merges embedded versions above the current one in list order, that is in ascending version
   * order. The original file is copied to the backup before it is overwritten.
   */
  protected ConfigurationFile mergeVersions(List<ConfigurationFile> embeddedVersions, ConfigurationFile current) throws IOException {
    ConfigurationFile newFile = current;
    for (ConfigurationFile f : embeddedVersions) {
      if (f.version > current.version) {
        newFile = newFile.merge(f);
      }
    }

    // create a backup file
    File backup = createBackupFile();
    FileUtils.copyFile(file, backup);

    // store the new file
    newFile.write(new FileOutputStream(file));

    log.info("Updated configuration file at {} from {} to {} (backup saved to {})", file, current.version, newFile.version, backup);
    return newFile;
  }

  /**
   * The millisecond timestamp suffix keeps successive backups apart. Two backups within the same
   * millisecond would share a name.
   */
  private File createBackupFile() {
    String name = file.getName();
    return new File(backupDir, name + ".backup-" + System.currentTimeMillis());
  }
}
