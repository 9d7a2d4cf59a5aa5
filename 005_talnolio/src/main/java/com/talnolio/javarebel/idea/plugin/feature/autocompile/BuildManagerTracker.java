/*
 * Follows build sessions per project by listening to build start and finish events, so
 * AutoCompileFeature can poll isBeingBuilt while it waits. Sessions live in a static concurrent
 * map keyed by the project's location hash, so every listener instance shares them.
 */
package com.talnolio.javarebel.idea.plugin.feature.autocompile;

import com.intellij.compiler.server.BuildManagerListener;
import com.intellij.openapi.project.Project;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class BuildManagerTracker implements BuildManagerListener {

    /**
     * Maps a project location hash to the set of build session ids that are still running.
     */
    private static final ConcurrentHashMap<String, Set<UUID>> builds = new ConcurrentHashMap<>();

    @Override
    public void buildStarted(@NotNull Project project, @NotNull UUID sessionId, boolean isAutomake) {
        builds.computeIfAbsent(project.getLocationHash(), key -> ConcurrentHashMap.newKeySet()).add(sessionId);
    }

    @Override
    public void buildFinished(@NotNull Project project, @NotNull UUID sessionId, boolean isAutomake) {
        // Removes the finished session, and drops the project's entry once its set is empty, so a
        // missing entry means idle.
        builds.computeIfPresent(project.getLocationHash(), (key, sessions) -> {
            sessions.remove(sessionId);
            return sessions.isEmpty() ? null : sessions;
        });
    }

    public static boolean isBeingBuilt(Project project) {
        // A project with no entry, or with an empty set, counts as not building.
        Set<UUID> set = builds.get(project.getLocationHash());
        return set != null && !set.isEmpty();
    }

}
