/*
 * Saves class bytes as .class files under the configured dump directory, creating that directory
 * when it is missing. dumpClass returns silently when no directory is configured, when the class
 * name is null, or when the directory cannot be created. A failed write is logged rather than
 * thrown.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.File;
import java.io.IOException;

public class ClassDumper {

    private final Logger log = LoggerFactory.getLogger("ClassDumper");
    private final File dumpDirectory;

    public ClassDumper(RebelConfiguration configuration) {
        this.dumpDirectory = configuration.classDumpDirectory;
    }

    public void dumpClass(String className, byte[] bytes) {
        if (dumpDirectory == null) return;
        if (className == null) return;
        if (!ensureDirectory(dumpDirectory))
            return;

        // Dots become slashes and existing slashes are kept, so com.foo.Bar and com/foo/Bar both
        // map to com/foo/Bar.class under the dump directory.
        File file = new File(dumpDirectory, className.replace('.', '/')
                + ".class");
        try {
            FileCopier.writeBytes(file, bytes);
        } catch (IOException e) {
            log.error("Unable to dump class {}", className, e);
        }
    }

    private static boolean ensureDirectory(File dir) {
        if (dir.exists()) return true;
        if (dir.isFile())
            throw new IllegalStateException(
                    "Directory for dumping classes is a file: " + dir);
        // mkdirs() also creates missing parent directories. A false result makes dumpClass skip
        // the write.
        boolean dirsCreated = dir.mkdirs();
        return dirsCreated;
    }
}
