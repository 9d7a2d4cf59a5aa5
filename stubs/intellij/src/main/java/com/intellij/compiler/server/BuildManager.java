// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.compiler.server;

import com.intellij.openapi.project.Project;
import java.io.File;
import java.util.List;
import java.util.Collections;

public class BuildManager {
    private static final BuildManager INSTANCE = new BuildManager();
    public static BuildManager getInstance() { return INSTANCE; }
    /**
     * Always empty here; IntelliJ lists changed files.
     */
    public List<String> getFilesChangedSinceLastCompilation(Project project) { return Collections.emptyList(); }
    public File getProjectSystemDirectory(Project project) {
        return new File(System.getProperty("java.io.tmpdir"), "idea-stand-in/compile-server/" + project.getLocationHash());
    }
    public void scheduleAutoMake() {}
}
