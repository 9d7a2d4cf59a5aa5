// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.idea.maven.model;

import java.util.List;

public class MavenResource {
    private final String directory;
    private final List<String> includes;
    private final List<String> excludes;
    public MavenResource(String directory, List<String> includes, List<String> excludes) {
        this.directory = directory;
        this.includes = includes;
        this.excludes = excludes;
    }
    public String getDirectory() { return directory; }
    public List<String> getIncludes() { return includes; }
    public List<String> getExcludes() { return excludes; }
}
