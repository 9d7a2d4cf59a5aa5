// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.plugins.gradle.model.data;

public class War {
    private final String name;
    private final String webAppDirName;
    private final java.io.File webAppDir;
    public War(String name, String webAppDirName, java.io.File webAppDir) {
        this.name = name;
        this.webAppDirName = webAppDirName;
        this.webAppDir = webAppDir;
    }
    public String getName() { return name; }
    public String getWebAppDirName() { return webAppDirName; }
    public java.io.File getWebAppDir() { return webAppDir; }
}
