// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.plugins.gradle.model.data;

import com.intellij.openapi.externalSystem.model.Key;
import java.util.List;

public class WebConfigurationModelData {
    public static final Key<WebConfigurationModelData> KEY = Key.create(WebConfigurationModelData.class, 100);
    private final List<War> artifacts;
    public WebConfigurationModelData(List<War> artifacts) { this.artifacts = artifacts; }
    public List<War> getArtifacts() { return artifacts; }
}
