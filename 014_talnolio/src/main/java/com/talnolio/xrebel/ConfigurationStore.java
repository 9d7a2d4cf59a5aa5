/*
 * Keeps a configuration file on disk in step with a base resource and numbered update resources
 * loaded through the agent resource loader. load creates the file from the base resource when it
 * is missing or unversioned, and otherwise merges every update newer than the stored version,
 * backing the old file up first. loadIfModified wraps load with a modification-time check and
 * returns only the active lines. Both public methods are synchronized, so reloads and rewrites of
 * the file do not interleave.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationStore {
    protected static final Logger log = LoggerFactory.getLogger("Configuration");

    protected final File file;
    private final File backupDir;
    private final String resourceName;

    private final AgentResourceLoader resourceLoader;

    public ConfigurationStore(File file, File backupDir, String resourceName, AgentResourceLoader resourceLoader) {
        this.file = file;
        this.backupDir = backupDir;
        this.resourceName = resourceName;
        this.resourceLoader = resourceLoader;
    }

    /**
     * Reloads when the mtime is 0 (file missing), differs from the caller's, or the agent jar is newer than
     * that stamp; null means nothing changed.
     */
    public synchronized ConfigSnapshot loadIfModified(long modifiedSince) throws IOException {
        // The caller passes back the stamp of its previous snapshot; the new snapshot carries the
        // stamp read here, before load may rewrite the file.
        long lastModifed = file.lastModified();
        if (lastModifed == 0 || modifiedSince != lastModifed || AgentAccess.getAgentFileLastModified() > modifiedSince) {
            ConfigurationFile configurationFile = load();
            return new ConfigSnapshot(configurationFile.getActiveLines(), lastModifed);
        } else {
            return null;
        }
    }

    public synchronized ConfigurationFile load() throws IOException {

        List<ConfigurationFile> versionedResources = readVersionedResources();
        // Update resources are numbered from 0 with no gaps, so the newest version is the list
        // size minus one: with X.0, X.1 and X.2 it is 2, and with none it is -1.
        int lastKnownVersion = versionedResources.size() > 0 ? versionedResources.get(versionedResources.size() - 1).version : -1;

        ConfigurationFile loadedConfig;
        if (!file.exists()) {
            loadedConfig = createInitialFile(lastKnownVersion);

        } else {
            // Passing null makes read take the version from the header line, giving -1 when it is
            // absent or not a number; read closes the stream itself.
            ConfigurationFile storedConfig = ConfigurationFile.read(new FileInputStream(file), null);

            // An unversioned stored file is replaced by the stamped base resource; if a subclass
            // forbids that, the file falls through and every update is merged into it.
            if (storedConfig.version < 0 && isInitialStoreAllowed()) {
                loadedConfig = createInitialFile(lastKnownVersion);

            } else if (lastKnownVersion == storedConfig.version) {
                loadedConfig = storedConfig;

            } else {
                loadedConfig = applyUpdates(versionedResources, storedConfig);

            }
        }
        return loadedConfig;
    }

    private ConfigurationFile createInitialFile(int lastVersion) throws IOException {
        // The base resource is stamped with lastVersion instead of its own header, so a fresh file
        // counts as already holding every update.
        ConfigurationFile config = ConfigurationFile.read(resourceLoader.getAgentResourceAsStream(resourceName), lastVersion);

        config.write(new FileOutputStream(file));
        log.info("Stored initial version of configuration file at {}", file);

        return config;
    }

    /**
     * Subclasses return false to keep an unversioned existing file and merge updates into it
     * instead.
     */
    protected boolean isInitialStoreAllowed() {
        return true;
    }

    /**
     * Get all incremental updates of the resource file.
     * The update files are named <filename>.<number>, incremental updates being in increasing order
     */
    protected List<ConfigurationFile> readVersionedResources() {
        List<ConfigurationFile> resources = new ArrayList<>();

        int id = 0;
        try {
            while (true) {
                // Probing stops at the first missing number, so a gap hides every later update; an
                // IOException also ends the scan and keeps what was read so far.
                InputStream in = resourceLoader.getAgentResourceAsStream(resourceName + "." + id);
                if (in != null) {
                    // The file number becomes the version, overriding any header inside the update
                    // file.
                    ConfigurationFile config = ConfigurationFile.read(in, id);
                    resources.add(config);

                } else {
                    break;
                }

                id++;
            }
        } catch (IOException e) {
            // do nothing
        }

        return resources;
    }

    protected ConfigurationFile applyUpdates(List<ConfigurationFile> versionedResources, ConfigurationFile config) throws IOException {

        ConfigurationFile updatedConfig = config;
        for (ConfigurationFile updateVersion : versionedResources) {
            // Updates are applied in numbering order and each merge takes the update's version:
            // stored version 1 with updates 0 to 3 merges 2, then 3, and ends at version 3.
            if (updateVersion.version > config.version) {
                updatedConfig = updatedConfig.merge(updateVersion);
            }
        }

        File backupFile = createBackupFile();

        // we are allowed to overwrite the config file, because backup was just created from it
        FileUtils.copyFile(file, backupFile);
        updatedConfig.write(new FileOutputStream(file));
        log.info("Updated configuration file at {} from {} to {} (backup saved to {})", file, config.version, updatedConfig.version, backupFile);

        return updatedConfig;
    }

    private File createBackupFile() {
        String configFilename = file.getName();

        // The name joins the config file name and the current time in milliseconds, e.g.
        // app.conf.backup-1000, so later updates do not overwrite earlier backups.
        return new File(backupDir, configFilename + ".backup-" + System.currentTimeMillis());
    }
}
