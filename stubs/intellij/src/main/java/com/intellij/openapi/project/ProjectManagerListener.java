// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
    default void projectOpened(Project project) {}
    default void projectClosing(Project project) {}
    default void projectClosed(Project project) {}
}
