// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.plugins.gradle.service.project;

import com.intellij.util.Consumer;
import java.util.List;

public abstract class AbstractProjectResolverExtension {
    public void enhanceTaskProcessing(List<String> taskNames, String jvmParametersSetup, Consumer<String> initScriptConsumer) {}
}
