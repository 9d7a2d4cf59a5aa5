/*
 * Chooses a per-instance session directory once, at construction, under an "xrebel" root in the
 * JVM temp directory. If the temp directory is not writable or the session directory cannot be
 * created, it falls back to a "temp" folder under the configured data directory. getFile resolves
 * paths inside the session directory, while createTempFile places files in the shared root.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.SystemAccess;
import com.talnolio.xrebel.TemporaryStorageProvider;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.File;
import java.io.IOException;

@Singleton
public class TemporaryStorageImpl implements TemporaryStorageProvider {

    private final File tempRootDirectory;
    private final File sessionDirectory;

    @Inject
    public TemporaryStorageImpl(XRebelRuntime runtime,
            RebelConfiguration config) {
        File tempDir = new File(SystemAccess.getSystemProperty("java.io.tmpdir"));

        if (!tempDir.canWrite()) {
            tempDir = new File(config.dataDirectory, "temp");
        }

        // Example: instance name "app" and id "42" give "app-42".
        String sessionDirName = runtime.getInstanceName() + "-" + runtime.getInstanceId();

        File rootDir = new File(tempDir, "xrebel");

        File sessionDir = new File(rootDir, sessionDirName);

        // mkdirs also returns false when the directory already exists, hence the isDirectory
        // check. The fallback directories are not created here.
        if (!sessionDir.mkdirs() && !sessionDir.isDirectory()) {
            // We couldn't create directory and it doesn't exist
            tempDir = new File(config.dataDirectory, "temp");
            rootDir = new File(tempDir, "xrebel");
            sessionDir = new File(rootDir, sessionDirName);
        }

        this.tempRootDirectory = rootDir;
        this.sessionDirectory = sessionDir;
    }

    @Override
    public File getFile(String relativePath) {
        return new File(sessionDirectory, relativePath);
    }

    @Override
    public File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix, tempRootDirectory);
    }

}
