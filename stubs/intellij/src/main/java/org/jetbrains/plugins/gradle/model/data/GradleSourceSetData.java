// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.plugins.gradle.model.data;

import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.project.ModuleData;

public class GradleSourceSetData extends ModuleData {
    public static final Key<GradleSourceSetData> KEY = Key.create(GradleSourceSetData.class, 60);
    public GradleSourceSetData(String id, String externalName) { super(id, externalName); }
}
