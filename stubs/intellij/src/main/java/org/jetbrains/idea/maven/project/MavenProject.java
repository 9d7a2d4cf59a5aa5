// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.idea.maven.project;

import org.jetbrains.idea.maven.model.MavenId;
import org.jetbrains.idea.maven.model.MavenPlugin;
import org.jetbrains.idea.maven.model.MavenResource;
import java.util.ArrayList;
import java.util.List;

public class MavenProject {
    private final String directory;
    private final MavenId mavenId;
    private final String packaging;
    private final List<MavenResource> resources = new ArrayList<>();
    private final List<MavenPlugin> plugins = new ArrayList<>();

    public MavenProject(String directory, MavenId mavenId, String packaging) {
        this.directory = directory;
        this.mavenId = mavenId;
        this.packaging = packaging;
    }

    public String getDirectory() { return directory; }
    public MavenId getMavenId() { return mavenId; }
    public String getPackaging() { return packaging; }
    public List<MavenResource> getResources() { return resources; }
    public List<MavenPlugin> getPlugins() { return plugins; }
    public MavenPlugin findPlugin(String groupId, String artifactId) {
        for (MavenPlugin p : plugins) if (p.getGroupId().equals(groupId) && p.getArtifactId().equals(artifactId)) return p;
        return null;
    }
}
