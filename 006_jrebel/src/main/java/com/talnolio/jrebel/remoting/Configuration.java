package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.ResType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Configuration {

    private String remoteId;

    private List<Dir> classPaths;

    private List<Link> webPaths;

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * @return classpath {@link Dir} elements, or an empty list if none are set
     */
    public List<Dir> getClassPaths() {
        if (classPaths != null) {
            return classPaths;
        }
        return Collections.emptyList();
    }

    public void setClassPaths(List<Dir> classPaths) {
        this.classPaths = classPaths;
    }

    /**
     * @return web {@link Link} elements, or an empty list if none are set
     */
    public List<Link> getWebPaths() {
        if (webPaths != null) {
            return webPaths;
        }
        return Collections.emptyList();
    }

    public void setWebPaths(List<Link> webPaths) {
        this.webPaths = webPaths;
    }

    /**
     * <p>Checks if a resource is managed by this configuration.</p>
     *
     * @param relPath relative path of the resource
     * @param type resource type
     * @return {@code true} if the resource is managed, {@code false} otherwise
     */
    public boolean isManagedResource(String relPath, ResType type) {
        // Any type other than classpath is checked against web links.
        if (type == ResType.classpath) {
            for (Dir dir : getClassPaths()) {
                if (dir.matchesPattern(relPath)) {
                    return true;
                }
            }
        } else {
            for (Link link : getWebPaths()) {
                // A link with a non-empty target only covers paths under "target/"; target "app"
                // matches "app/x.html" but not "apple/x.html". An empty target covers every path.
                if (!link.target.isEmpty() && !relPath.startsWith(link.target + "/")) {
                    continue;
                }
                for (Dir dir : link.dirs) {
                    if (dir.matchesPattern(relPath)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return all classpath directories followed by the directories of all web links
     */
    public List<Dir> getDirectories() {
        List<Dir> dirs = new ArrayList<Dir>();
        dirs.addAll(getClassPaths());
        for (Link link : getWebPaths()) {
            dirs.addAll(link.dirs);
        }
        return dirs;
    }
}
