// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.project;

import com.intellij.openapi.module.Module;
import com.intellij.util.messages.Topic;
import java.util.List;

public interface ModuleListener {
    Topic<ModuleListener> TOPIC = new Topic<>("modules added or removed from project", ModuleListener.class);
    default void modulesAdded(Project project, List<? extends Module> modules) {}
    default void moduleRemoved(Project project, Module module) {}
}
