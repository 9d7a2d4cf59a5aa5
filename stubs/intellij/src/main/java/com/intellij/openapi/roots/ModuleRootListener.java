// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.roots;

import com.intellij.util.messages.Topic;
import java.util.EventListener;

public interface ModuleRootListener extends EventListener {
    Topic<ModuleRootListener> TOPIC = new Topic<>("project root changes", ModuleRootListener.class);
    default void beforeRootsChange(ModuleRootEvent event) {}
    default void rootsChanged(ModuleRootEvent event) {}
}
