// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.application;

import java.io.File;

public final class PathManager {
    private PathManager() {}
    public static String getLogPath() {
        String path = System.getProperty("idea.log.path", System.getProperty("java.io.tmpdir") + File.separator + "idea-stand-in" + File.separator + "log");
        new File(path).mkdirs();
        return path;
    }
}
