// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.idea.maven.execution;

import java.util.HashMap;
import java.util.Map;

public class MavenRunnerSettings {
    private Map<String, String> mavenProperties = new HashMap<>();
    public Map<String, String> getMavenProperties() { return mavenProperties; }
    public void setMavenProperties(Map<String, String> properties) { mavenProperties = properties; }
}
