/*
 * Keeps a configuration file on disk in step with numbered copies packaged on the classpath, read
 * as resourceName.0, .1 and so on, where the highest number is the current version. load creates
 * the file from the unnumbered resource when it is absent or has no usable version. Otherwise it
 * merges each newer packaged copy into the file, backing up the old file first. The public methods
 * are synchronized, so loads through the same loader do not interleave their writes.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ConfigFileLoader {
    protected final static Logger log = LoggerFactory.getLogger("Configuration");
    /** Backs up regenerated configuration file here */
    private final File backupDir;

    /** Configuration file to be processed */
    protected final File configFile;

    /** Configuration file path (dir + classLoader-resource name) */
    private final String resourceName;

    /**
     * @param configFile
     *                configuration file to update
     * @param backupDir
     *                backup directory to backup the old version of the config
     *                file
     * @param resourceName
     *                configuration file resource path from classpath,
     *                including the directory
     */
    public ConfigFileLoader(File configFile, File backupDir,
            String resourceName) {
        this.configFile = configFile;
        this.backupDir = backupDir;
        this.resourceName = resourceName;
    }

    /**
     * Reloads when the file's stamp is 0 (File.lastModified gives 0 for a missing file), when it
     * differs from the caller's stamp, or when the agent file changed after that stamp; otherwise
     * returns null. The stamp is taken before load, so if load creates or rewrites the file, the
     * returned value no longer matches it and the next call loads again.
     */
    public synchronized LoadedConfig loadIfModified(long lastModifiedDate)
            throws IOException {
        long fileLastModified = this.configFile.lastModified();
        // if nothing changed and this is not a new file, no need to do anything
        if (fileLastModified == 0
                || lastModifiedDate != fileLastModified
                || AgentAccess.getAgentFileLastModified() > lastModifiedDate) {
            ConfigFile config = this.load();
            return new LoadedConfig(config.getEntries(), fileLastModified);
        } else
            return null;
    }

    /**
     * Provides the latest version of the configuration file, upgrading or
     * creating it as necessary.
     * 
     * @return current content of the configuration file
     * @throws IOException
     */
    public synchronized ConfigFile load() throws IOException {
        // Packaged copies are numbered from 0 without gaps, so the last element holds the highest
        // version; with none packaged the latest is -1.
        List<ConfigFile> packagedVersions = this.readResourceVersions();
        int packagedLatestVersion = packagedVersions.size() > 0 ? packagedVersions
                .get(packagedVersions.size() - 1).version : -1;

        ConfigFile result;
        if (this.configFile.exists()) {
            ConfigFile existingConfig = ConfigFile.read(new FileInputStream(
                    this.configFile), null);

            // A file with no readable version is replaced by the base resource when the hook
            // allows it, and a matching version is returned untouched. Any other version, even one
            // above the packaged latest, goes through applyUpdates. E.g. existing version 1 with
            // packaged .0 to .3 merges .2 then .3 and ends at version 3.
            if (existingConfig.version < 0 && this.canCreateInitial()) {
                result = this.createInitial(packagedLatestVersion);
            } else if (packagedLatestVersion == existingConfig.version) {
                result = existingConfig;
            } else {
                result = this.applyUpdates(packagedVersions, existingConfig);
            }
        } else {
            result = this.createInitial(packagedLatestVersion);
        }
        return result;
    }

    private ConfigFile createInitial(int packagedLatestVersion)
            throws IOException {
        // The base resource is stamped with the latest packaged version, so the next load finds
        // the versions equal.
        ConfigFile newConfig = ConfigFile.read(
                ClassLoader.getSystemResourceAsStream(this.resourceName),
                packagedLatestVersion);
        newConfig.write(new FileOutputStream(this.configFile));
        log.info("Stored initial version of configuration file at {}",
                this.configFile);
        return newConfig;
    }

    /**
     * Overridable hook; returning false sends a versionless file through applyUpdates, where every
     * packaged copy counts as newer than -1.
     */
    protected boolean canCreateInitial() {
        return true;
    } 

    /**
     * The scan stops at the first missing number, so a gap hides all later copies, and an
     * IOException also stops it, keeping what was read so far. Each copy's version is its number,
     * not its header.
     */
    protected List<ConfigFile> readResourceVersions() {
        List<ConfigFile> packagedVersions = new ArrayList<ConfigFile>();
        int version = 0;
        try {
            while (true) {
                InputStream versionedInputStream = ClassLoader
                        .getSystemResourceAsStream(this.resourceName + "."
                                + version);
                if (versionedInputStream == null) {
                    break;
                } else {
                    packagedVersions.add(ConfigFile.read(
                            versionedInputStream, version));
                    version++;
                }
            }
        } catch (IOException e) {

            // continue

        }
        return packagedVersions;
    }

    protected ConfigFile applyUpdates(List<ConfigFile> packagedVersions,
            ConfigFile existingConfig)
            throws IOException {
        ConfigFile mergedConfig = existingConfig;
        for (ConfigFile versionedConfig : packagedVersions) {
            // Only copies newer than the existing file are applied, in ascending order, each on
            // top of the previous result; with none newer the existing version is kept.
            if (versionedConfig.version > existingConfig.version) {
                mergedConfig = mergedConfig.mergeWith(versionedConfig);
            }
        }

        File backupFile = this.createBackupFile();

        // The old file is copied aside before being overwritten, so a failed write still leaves a
        // backup.
        FileUtils.copy(this.configFile, backupFile);
        mergedConfig.write(new FileOutputStream(this.configFile));
        log.info(
                "Updated configuration file at {} from {} to {} (backup saved to {})",
                this.configFile, existingConfig.version,
                mergedConfig.version, backupFile);

        return mergedConfig;
    }

    private File createBackupFile() {
        String basename = this.configFile.getName();
        // The millisecond suffix keeps successive backups of the same file apart.
        return new File(this.backupDir, basename + ".backup-"
                + System.currentTimeMillis());
    }
}
